/*
 * Holds the latest product details list for observers and records when it was last set.
 */
package io.prover.common.v1.billing;

import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public class SkuDetailsLiveData extends LiveData<List<SkuDetails>> {
    private long updateTime;

    /**
     * setValue may only be called on the main thread, so other threads use postValue, which
     * delivers later.
     */
    public void set(List<SkuDetails> skuDetails) {
        updateTime = System.currentTimeMillis();
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            setValue(skuDetails);
        } else {
            postValue(skuDetails);
        }
    }

    public long getUpdateTime() {
        return updateTime;
    }
}
