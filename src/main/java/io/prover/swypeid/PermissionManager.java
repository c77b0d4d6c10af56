/*
 * Requests or checks fine and coarse location permissions through RxPermissions. When a permission
 * is granted, LiveGeoData is told before the caller's callback runs. When one is denied, the
 * denied callback gets true if the rationale flag is false, which is how the system reports a
 * permanent refusal.
 */
package io.prover.swypeid;

import android.Manifest;
import android.app.Activity;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.prover.swypeid.geopos.LiveGeoData;
import io.reactivex.Observable;

public class PermissionManager extends io.prover.common.permissions.PermissionManager {
	private final RxPermissions rxPermission;

	public PermissionManager(Activity activity){
		super();
		this.rxPermission = new RxPermissions(activity);
	}

	public void requestLocationPermissions(){
		requestLocationPermissions(null);
	}

	/**
	 * True only when both fine and coarse location are granted.
	 */
	public boolean hasGeoPermissions(){
		return this.rxPermission.isGranted(Manifest.permission.ACCESS_FINE_LOCATION) &&
				this.rxPermission.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	public void requestLocationPermissions(Runnable callback){
		requestLocationPermissions(callback, null);
	}

	public void requestLocationPermissions(Runnable callback, final OnDeniedPermissionsCallback denied){
		// ensureEach emits one result per permission, so the grant and denial branches can each
		// run up to twice per request.
		Observable.just("")
				.compose(this.rxPermission.ensureEach(
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION))
				.subscribe(permission -> {
					if(permission.granted){
						LiveGeoData.INSTANCE.notifyPermissionsGranted();
						if(callback!=null)
							callback.run();
					} else {
						if(permission.shouldShowRequestPermissionRationale) {
							if(denied!=null)
								denied.onDeniedPermissions(false);
						} else {
							if(denied!=null)
								denied.onDeniedPermissions(true);
						}
					}
				});
	}

	public interface OnDeniedPermissionsCallback {
		void onDeniedPermissions(boolean forever);
	}
}
