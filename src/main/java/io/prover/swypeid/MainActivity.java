/*
 * Main camera screen. onCreate builds the root model, then hands it to holders for camera view,
 * hints, controls, templates and gallery. onResume checks the session, then consumes any link
 * saved by SplashActivity, then schedules a location permission request. Mission state goes into
 * the saved-instance bundle and is restored in onCreate.
 */
package io.prover.swypeid;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Lifecycle;

import com.crashlytics.android.Crashlytics;

import org.jetbrains.annotations.NotNull;

import io.prover.common.util.ThrottleClick;
import io.prover.common.v1.auth.AuthPageType;
import io.prover.common.v1.transport.auth.AuthManager;
import io.prover.common.view.ScreenLogger;
import io.prover.swypeid.model.SwypeIdRootModel;
import io.prover.swypeid.tasks.SetReferrerByUriTask;
import io.prover.swypeid.templates.Template;
import io.prover.swypeid.templates.fragment.OnTemplateSelectedListener;
import io.prover.swypeid.viewholder.CameraControlsHolder;
import io.prover.swypeid.viewholder.CameraViewHolder2;
import io.prover.swypeid.viewholder.ControlsAllocator;
import io.prover.swypeid.viewholder.ErrorHandler;
import io.prover.swypeid.viewholder.GalleryViewHolder;
import io.prover.swypeid.viewholder.ICameraViewHolder;
import io.prover.swypeid.viewholder.TemplateControlsMainHolder;
import io.prover.swypeid.viewholder.hints.HintsModel;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener, OnTemplateSelectedListener {
    /**
     * Bundle key for the mission's saved state, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String KEY_MISSION_STATE = "mission";

    private final Handler handler = new Handler();
	private HintsModel hintsModel;
	private ScreenLogger loggerView;
	private CameraControlsHolder cameraControlsHolder;
	private ControlsAllocator controlsAllocator;
	private ICameraViewHolder cameraHolder;
	private TemplateControlsMainHolder templateHolder;
	private GalleryViewHolder galleryViewHolder;
	SwypeIdRootModel swypeIdModel;
	/**
	 * Set only when location access is denied, which stops postEnsurePermissions from asking again
	 * during this activity's life; a grant leaves it false.
	 */
	boolean askedForLocationPermissions;
	private PermissionManager permissionManager;

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setFullscreen();

		permissionManager = new PermissionManager(this);

        // The model is created before setContentView and before every holder below, because each
        // holder's constructor takes it or its mission.
        swypeIdModel = SwypeIdRootModel.create(this, this);
        setContentView(R.layout.activity_main);

		/* ------------------------ */

		ConstraintLayout contentRoot = findViewById(R.id.contentRoot);

		cameraHolder =
			new CameraViewHolder2(
				contentRoot.findViewById(R.id.cameraContainer),
				this,
				swypeIdModel);

		hintsModel = new HintsModel(contentRoot, swypeIdModel, this);

		cameraControlsHolder =
			new CameraControlsHolder(
				this,
				contentRoot,
				swypeIdModel);

		View infoButton = findViewById(R.id.infoButton);
		// Clicks go through ThrottleClick; long clicks come straight to onLongClick, which toggles
		// the on-screen log.
		infoButton.setOnClickListener(new ThrottleClick(this));
		infoButton.setOnLongClickListener(this);

		// The logger starts hidden and is attached to the mission's logger, so it gathers lines
		// before it is shown.
		loggerView = new ScreenLogger(contentRoot, R.id.recordButton, R.id.balanceContainer);
		loggerView.setVisible(false);

		swypeIdModel.mission
				.logger
				.setView(loggerView);

		templateHolder = new TemplateControlsMainHolder(swypeIdModel.mission, this, contentRoot);
		galleryViewHolder = new GalleryViewHolder(swypeIdModel.mission, this, contentRoot);

		controlsAllocator = new ControlsAllocator(this, contentRoot);

		new ErrorHandler(this, swypeIdModel);

        /* ------------------ */
		if(savedInstanceState != null && savedInstanceState.containsKey(KEY_MISSION_STATE))
			swypeIdModel.mission.loadInstanceState(savedInstanceState.getBundle(KEY_MISSION_STATE));

		// If AuthManager throws IllegalStateException, the crash-report user email is left unset
		// and startup goes on.
		try {
			String login = AuthManager.getInstance(this).getStoredLogin();
			if(login != null)
				Crashlytics.setUserEmail(login);
		} catch (IllegalStateException ignored) {}

		// The model is registered as a lifecycle observer only after all holders exist.
		getLifecycle().addObserver(swypeIdModel);
    }

	@SuppressWarnings("deprecation")
	private void setFullscreen()
	{
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// lay out content behind the system bars
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(swypeIdModel != null)
			outState.putBundle(KEY_MISSION_STATE, swypeIdModel.mission.saveInstanceState());
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// When ensureSession returns true, the rest of resume work is skipped, including the link
		// and permission steps.
		if(SwypeIdApplication.ensureSession(this))
			return;

		galleryViewHolder.refreshImage();

		controlsAllocator.updateForScreenOrientation();

		if(swypeIdModel != null)
			swypeIdModel.mission.preferences.reloadPreferences();

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

		// A link saved by SplashActivity is handled once: it runs SetReferrerByUriTask only if its
		// host matches, and the key is removed either way.
		String prevPostApply = pref.getString(Const.KEY_POST_APPLY_URI, null);
		if(prevPostApply!=null){
			if("links.sample.example".equals(Uri.parse(prevPostApply).getHost()))
				new SetReferrerByUriTask(Uri.parse(prevPostApply), this).run();
			pref.edit().remove(Const.KEY_POST_APPLY_URI).apply();
		}

		postEnsurePermissions();
	}

	void postEnsurePermissions(){
		if(askedForLocationPermissions)
			return;

		// The check runs after one second, and only if the activity is still RESUMED then, so a
		// quick pause or rotation skips the request.
		handler.postDelayed(() -> {
			if(swypeIdModel==null)
				return;

			if(getLifecycle().getCurrentState() != Lifecycle.State.RESUMED)
				// only ensure when activity on screen
				return;

			permissionManager.requestLocationPermissions(null, new PermissionManager.OnDeniedPermissionsCallback() {
				@Override
				public void onDeniedPermissions(boolean permanentlyDenied) {
					MainActivity.this.askedForLocationPermissions = true;
					// On any denial, temporary or permanent, geotagging is switched off in the
					// mission preferences.
					MainActivity.this.swypeIdModel.mission.preferences.setAddGeotag(false);
				}
			});
		}, 1000);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		cameraControlsHolder.onStart();
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The allocator is updated even when the model is null; only the camera notice needs the
		// model.
		controlsAllocator.updateForScreenOrientation();

		if(swypeIdModel==null)
			return;

		swypeIdModel.mission.camera.notifyScreenSizeAndOrientationChaned();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NotNull String[] permissions, @NotNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Handling is posted to the handler, so it runs after this callback has returned.
		handler.post(() -> PermissionManager.onPermissionRequestDone(this, requestCode, permissions, grantResults));
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.infoButton:{
				// The help page opens only while the camera is not recording; a tap during
				// recording does nothing.
				if(!swypeIdModel.mission.camera.isRecording())
					startActivity(Settings.authActivityIntent(this, AuthPageType.Help));
				break;
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		switch(v.getId()){
			case R.id.infoButton:{
				// The long click is consumed even when the log cannot be toggled, so no other
				// long-click handling follows.
				if (Settings.REPORT_ON_SHOW_LOG && swypeIdModel !=null){
					loggerView.toggleVisible();
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public void onTemplateSelected(@NonNull View view, @NonNull Template template) {
		swypeIdModel.mission.templates.setTemplate(template);
	}
}
