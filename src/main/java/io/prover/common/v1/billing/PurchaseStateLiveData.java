package io.prover.common.v1.billing;

import android.os.Looper;

import androidx.lifecycle.LiveData;

/**
 * The state of one product's purchase, from the tap to the balance update. Starts at None.
 */
public class PurchaseStateLiveData extends LiveData<PurchaseStateLiveData.PurchaseState> {

    public enum PurchaseState {
        /** nothing in progress */
        None,
        /** being reported to the server */
        Sending,
        /** the server has not settled it yet; it is sent again later */
        Pending,
        /** the server has credited it */
        Done
    }

    public PurchaseStateLiveData() {
        super(PurchaseState.None);
    }

    /**
     * Safe from any thread: off the main thread the value is posted and arrives later.
     */
    public void setState(PurchaseState state) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            setValue(state);
        } else {
            postValue(state);
        }
    }
}
