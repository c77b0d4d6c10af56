// Stand-in for RxPermissions 0.9 (com.tbruyelle.rxpermissions2): the headless fragment that
// requests runtime permissions for RxPermissions and hands back the answers.
package com.tbruyelle.rxpermissions2;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;

import io.reactivex.ObservableEmitter;

public class RxPermissionsFragment extends Fragment {
    private final SparseArray<Pending> pending = new SparseArray<>();
    private int nextRequestCode = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept across configuration changes, so an open request still gets its answer.
        setRetainInstance(true);
    }

    void request(String[] permissions, ObservableEmitter<Permission> emitter) {
        int requestCode = nextRequestCode++;
        pending.put(requestCode, new Pending(permissions, emitter));
        requestPermissions(permissions, requestCode);
    }

    /**
     * Emits one Permission per asked name. A name missing from the answer (the request was
     * cancelled) counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Pending request = pending.get(requestCode);
        if (request == null) {
            return;
        }
        pending.remove(requestCode);
        for (String name : request.permissions) {
            boolean granted = false;
            for (int i = 0; i < permissions.length; i++) {
                if (name.equals(permissions[i])) {
                    granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }
            }
            boolean rationale = getActivity().shouldShowRequestPermissionRationale(name);
            request.emitter.onNext(new Permission(name, granted, rationale));
        }
        request.emitter.onComplete();
    }

    private static class Pending {
        final String[] permissions;
        final ObservableEmitter<Permission> emitter;

        Pending(String[] permissions, ObservableEmitter<Permission> emitter) {
            this.permissions = permissions;
            this.emitter = emitter;
        }
    }
}
