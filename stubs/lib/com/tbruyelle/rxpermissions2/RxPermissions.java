// Stand-in for RxPermissions 0.9 on RxJava 2 (com.tbruyelle.rxpermissions2.RxPermissions): asks
// the Activity for runtime permissions and emits the answers.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableTransformer;

public class RxPermissions {
    private static final String FRAGMENT_TAG = "RxPermissionsFragment";

    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    /**
     * Always true below API 23, where permissions are granted at install time.
     */
    public boolean isGranted(String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * For each upstream item, asks for the permissions and emits true only if all are granted.
     */
    public <T> ObservableTransformer<T, Boolean> ensure(final String... permissions) {
        return upstream -> upstream.flatMap(item -> ask(permissions)
                .all(permission -> permission.granted)
                .toObservable());
    }

    /**
     * For each upstream item, asks for the permissions and emits one Permission per name.
     */
    public <T> ObservableTransformer<T, Permission> ensureEach(final String... permissions) {
        return upstream -> upstream.flatMap(item -> ask(permissions));
    }

    /**
     * Emits the permissions already granted at once, then asks the user about the rest through a
     * headless fragment on the main thread and emits the answers.
     */
    private Observable<Permission> ask(final String[] permissions) {
        return Observable.create(source -> {
            ObservableEmitter<Permission> emitter = source.serialize();
            List<String> missing = new ArrayList<>();
            for (String name : permissions) {
                if (isGranted(name)) {
                    emitter.onNext(new Permission(name, true, false));
                } else {
                    missing.add(name);
                }
            }
            if (missing.isEmpty()) {
                emitter.onComplete();
                return;
            }
            final String[] toAsk = missing.toArray(new String[0]);
            Runnable request = () -> fragment().request(toAsk, emitter);
            if (Looper.myLooper() == Looper.getMainLooper()) {
                request.run();
            } else {
                new Handler(Looper.getMainLooper()).post(request);
            }
        });
    }

    private RxPermissionsFragment fragment() {
        FragmentManager manager = activity.getFragmentManager();
        RxPermissionsFragment fragment = (RxPermissionsFragment) manager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new RxPermissionsFragment();
            manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
            manager.executePendingTransactions();
        }
        return fragment;
    }
}
