/*
 * Wires the recording screen's buttons, status texts, dialogs and snackbars to the mission's
 * camera, detector and preferences. The constructor finds the views, installs throttled click
 * handlers and subscribes to camera, fps, postprocessing, preference and activity-resume events;
 * those callbacks then show or hide controls and swap the record button icon. `onClick` decides
 * what a press on the record button does from the recorder state, the swype confirmation and the
 * protection level. Wallet and settings screens are opened through one helper that refuses while
 * recording. `mWasPlaying` carries the icon state between the start, stop and postprocessing
 * callbacks.
 */
package io.prover.swypeid.viewholder;

import android.content.Intent;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.snackbar.Snackbar;

import io.prover.cameralib.CameraInfo;
import io.prover.cameralib.camera2.Size;
import io.prover.common.util.ThrottleClick;
import io.prover.common.util.UtilFile;
import io.prover.common.v1.view.BalanceStatusHolder;
import io.prover.common.v1.view.OfferViewHolder;
import io.prover.common.view.CheckableImageButton;
import io.prover.swypeid.R;
import io.prover.swypeid.detector.DetectionState;
import io.prover.swypeid.detector.DetectionStateChange;
import io.prover.swypeid.game.GameActivity;
import io.prover.swypeid.model.Camera2Model;
import io.prover.swypeid.model.CameraRecordConfig;
import io.prover.swypeid.model.StopVideoRecordingInfo;
import io.prover.swypeid.model.SwypeIdMission;
import io.prover.swypeid.model.SwypeIdRootModel;
import io.prover.swypeid.settings.SwypeWalletAndPreferencesActivity;

import java.util.Locale;

public class CameraControlsHolder implements Camera2Model.OnRecordingStartListener, Camera2Model.OnRecordingStopListener, SwypeIdMission.OnFpsUpdateListener, View.OnLongClickListener {
    private final AppCompatActivity activity;
    private final SwypeIdMission mission;

    public final OfferViewHolder offerHolder;
    private final BalanceStatusHolder balanceHolder;
    private final TextView contrastHelper;
    private final CheckableImageButton flashButton;
    private final View settingsButton;
    private final ViewGroup root;
    private final ImageButton recordButton;
    private final View gameButton;
    private final View clapperboardButton;
    private final TextView fpsView;
    private final View switchCameraButton;

    private final ISwypeViewHolder swypeViewHolder;

    /**
     * Holds the `wasPlaying` argument of the last `updateControls` call that changed the icon; the
     * stop and postprocessing callbacks pass it back as `isPlaying`.
     */
    private boolean mWasPlaying;

    public CameraControlsHolder(
            AppCompatActivity activity,
            ConstraintLayout root,
            SwypeIdRootModel swypeIdRootModel
    ) {
        this.root = root;
        this.activity = activity;
        this.mission = swypeIdRootModel.mission;

        fpsView = root.findViewById(R.id.fpsCounter);
        recordButton = root.findViewById(R.id.recordButton);
        settingsButton = activity.findViewById(R.id.settingsBtn);
        switchCameraButton = root.findViewById(R.id.switchCameraButton);
        flashButton = root.findViewById(R.id.switchFlashButton);
        gameButton = root.findViewById(R.id.gameButton);
        clapperboardButton = root.findViewById(R.id.showClapperboardButton);
        contrastHelper = root.findViewById(R.id.contrastHelper);

        switchCameraButton.setOnClickListener(new ThrottleClick(v ->
                mission.camera.openNextCamera()
        ));

        // The game and record buttons share `onClick`, throttled to 1000 ms, which tells them
        // apart by view identity.
        gameButton.setOnClickListener(new ThrottleClick(1000, this::onClick));

        clapperboardButton.setVisibility(View.GONE);

        recordButton.setOnClickListener(new ThrottleClick(1000, this::onClick));
        recordButton.setOnLongClickListener(this);

        fpsView.bringToFront();

        // These subscriptions are what drive the rest of the class; none of the handlers below are
        // called directly by the constructor.
        mission.camera.onRecordingStart.add(this);
        mission.camera.onRecordingStop.add(this);
        mission.camera.onCameraOpen.add(this::onCameraOpen);
        mission.camera.onVideoRecorderSizeFallback.add(this::onVideoSizeFallback);
        mission.fpsUpdateListener.add(this);
        mission.postprocessingListener.add(this::onPostprocessingStarted);
        mission.preferences.onPreferencesReloaded.add(this::onPreferencesReloaded);

        swypeIdRootModel.onActivityResume.add(this::onActivityResume);

        swypeViewHolder = new SwypeViewHolderV2(root, mission);

        balanceHolder = new BalanceStatusHolder(root, swypeIdRootModel.transport, swypeIdRootModel.accounting, activity);

        offerHolder = new OfferViewHolder(
                (TextView)activity.findViewById(R.id.offer),
                swypeIdRootModel.accounting,
                activity
        );
        offerHolder.setShowWalletRunnable(() -> startWalletActivity(0));

        settingsButton.setOnClickListener(new ThrottleClick(v ->
                startWalletActivity(2)));
        balanceHolder.setOnOpenWalletClickLictener(v ->
                startWalletActivity(0));

        flashButton.setOnCheckedChangeListener((buttonView, isChecked) ->
                mission.camera.setFlashEnabled(isChecked)
        );

        // Called only after `onPreferencesReloaded` has been registered above.
        mission.preferences.reloadPreferences();

        // The trajectory hint is offered only in visual hint mode 1 and only while the "don't
        // show" flag has not been saved. It is posted 500 ms later on a Handler of the current
        // thread.
        if (mission.preferences.getVisualHintMode() == 1 &&
                !PreferenceManager.getDefaultSharedPreferences(activity)
                        .getBoolean("dontShowTrajectoryHint", false)) {
            new Handler().postDelayed(this::showTrajectoryHelperAlert, 500);
        }

        flashButton.setOnLongClickListener(this::onFlashLongClick);
    }

    /**
     * Peak divided by noise is shown rounded to a whole number, so a peak of 50 with noise of 5
     * shows "S/n: 10"; luminance and contrast keep two decimals.
     */
    private void onDetectorStateUpdate(DetectionStateChange detectionStateChange) {
        DetectionState state = detectionStateChange.state;
        contrastHelper.setText(String.format(
                Locale.getDefault(),
                "S/n: %.0f\nLum: %.2f\nCon: %.2f",
                state.peakValue / state.noise,
                state.luminance,
                state.contrast
        ));
    }

    /**
     * While recording, a long press asks the detector to capture 10 frames. It always returns
     * true, so the long press is consumed in both cases.
     */
    private boolean onFlashLongClick(View view) {
        if (mission.isRecording()) {
            mission.detector.setCaptureFrames(10);
        }
        return true;
    }

    private void showTrajectoryHelperAlert() {
        // Checked because the dialog is shown after a delay, by which time the activity may no
        // longer be resumed.
        Lifecycle.State state = activity.getLifecycle().getCurrentState();
        if (Lifecycle.State.RESUMED == state) {
            ContextThemeWrapper themedContext = new ContextThemeWrapper(activity, R.style.AppTheme_AlertDialog);
            AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
            CheckBox dontShowAgainCheckbox = new CheckBox(themedContext);
            dontShowAgainCheckbox.setText(R.string.dontShowAgain);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Both side margins are 16 dp converted to pixels with the themed context's density.
            params.leftMargin = params.rightMargin =
                    (int) (16 * themedContext.getResources().getDisplayMetrics().density);
            LinearLayout parentWrappingLayout = new LinearLayout(themedContext);
            parentWrappingLayout.setOrientation(LinearLayout.VERTICAL);
            parentWrappingLayout.addView(dontShowAgainCheckbox, params);
            builder
                    .setView(parentWrappingLayout)
                    .setTitle(R.string.visualise_trajectory_title)
                    .setMessage(R.string.visualise_trajectory_message)
                    .setPositiveButton(R.string.close, (dialog, which) -> {
                        // The flag is saved only when the box is ticked; it stops the constructor
                        // from scheduling this dialog again.
                        if (dontShowAgainCheckbox.isChecked()) {
                            PreferenceManager.getDefaultSharedPreferences(activity)
                                    .edit()
                                    .putBoolean("dontShowTrajectoryHint", true)
                                    .apply();
                        }
                    })
                    .setNeutralButton(R.string.preferences, (dialog, which) -> {
                        // Same flag handling as the close button, and then it opens the settings
                        // page.
                        if (dontShowAgainCheckbox.isChecked()) {
                            PreferenceManager.getDefaultSharedPreferences(activity)
                                    .edit()
                                    .putBoolean("dontShowTrajectoryHint", true)
                                    .apply();
                        }
                        startWalletActivity(2);
                    })
                    .show();
        }
    }

    /**
     * A null fallback means no other size was offered, so the message names only the requested
     * size.
     */
    private void onVideoSizeFallback(Size requested, Size fallback) {
        String message;

        if (fallback != null) {
            message = activity.getString(R.string.failedToPrepareRecorder_fallback,
                    requested.width, requested.height, fallback.width, fallback.height);
        } else {
            message = activity.getString(R.string.failedToPrepareRecorder,
                    requested.width, requested.height);
        }

        Snackbar.make(root, message, Snackbar.LENGTH_LONG)
                .setAction(R.string.settings, v -> startWalletActivity(2))
                .show();
    }

    private void onCameraOpen(CameraInfo cameraInfo) {
        flashButton.setEnabled(cameraInfo.hasFlash);
        flashButton.setChecked(mission.camera.isFlashEnabled());
    }

    /**
     * Page 0 is used by the wallet links and page 2 by the settings links. While the camera is
     * recording the request is silently dropped.
     */
    private void startWalletActivity(int page) {
        if (!mission.camera.isRecording()) {
            SwypeWalletAndPreferencesActivity.start(activity, page, mission.camera.getSelectedCamera().cameraId);
        }
    }

    /**
     * Record button: it is ignored while a start or stop is already in progress, starts recording
     * when idle, and otherwise finishes. A confirmed video finishes directly. An unconfirmed one
     * either asks the user (high protection) or finishes with the no-swype post-hash flag set.
     */
    public void onClick(@NonNull View view) {
        if (view == recordButton) {
            if (mission.isStartingStoppingRecorder()) {
                return;
            }
            if (mission.camera.isRecording()) {
                if (mission.detector.isVideoConfirmed()) {
                    mission.requestFinishRecording(false, false);
                } else {
                    if (mission.isHighProtection()) {
                        showNoSwypeCodeDialog();
                    } else {
                        mission.setPostHashNoSwype(true);
                        mission.requestFinishRecording(false, false);
                    }
                }
            } else {
                mission.startRecording();
            }
        }
        else if (view == gameButton) {
            Intent intent = new Intent(activity, GameActivity.class);
            activity.startActivity(intent);
        }
    }

    /**
     * Three choices: finish with the no-swype flag set, finish with it cleared, or dismiss the
     * dialog and keep recording.
     */
    private void showNoSwypeCodeDialog() {
        // swype code not confirmed, ask how to finish
        new AlertDialog.Builder(activity, R.style.AppTheme_AlertDialog)
                .setTitle(R.string.swypeCodeNotConfirmed)
                .setPositiveButton(R.string.send_as_is, (dialog, which) -> {
                    mission.setPostHashNoSwype(true);
                    mission.requestFinishRecording(false, false);
                })
                .setNegativeButton(R.string.do_not_assure, (dialog, which) -> {
                    mission.setPostHashNoSwype(false);
                    mission.requestFinishRecording(false, false);
                })
                .setNeutralButton(R.string.continue_filming, (dialog, which) ->
                        dialog.dismiss())
                .show();
    }

    /**
     * Does nothing unless the two flags differ. Before Lollipop it sets a static icon; otherwise
     * it sets an animated vector and starts it. For example, `onRecordingStart` passes (false,
     * true), which selects `ic_stop_record_icon` or `ic_record_start_animated`, and then stores
     * true in `mWasPlaying`.
     */
    private void updateControls(boolean isPlaying, boolean wasPlaying) {
        if (isPlaying == wasPlaying) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable iconDrawable = AppCompatResources.getDrawable(root.getContext(),
                    wasPlaying ? R.drawable.ic_stop_record_icon : R.drawable.ic_start_record_icon);
            iconDrawable.setBounds(0, 0,
                    iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
            recordButton.setImageDrawable(iconDrawable);
        } else {
            AnimatedVectorDrawable vectorDrawable;
            if (wasPlaying) {
                vectorDrawable = (AnimatedVectorDrawable) root.getContext().getDrawable(R.drawable.ic_record_start_animated);
            } else {
                vectorDrawable = (AnimatedVectorDrawable) root.getContext().getDrawable(R.drawable.ic_record_stop_animated);
            }
            vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
            recordButton.setImageDrawable(vectorDrawable);
            vectorDrawable.start();
        }
        // Stored only when the icon actually changed, because the early return skips this line.
        mWasPlaying = wasPlaying;
    }

    /**
     * Passes (true, false), so the icon is set and `mWasPlaying` becomes false.
     */
    public void onStart() {
        updateControls(true, false);
    }

    @Override
    public void onRecordingStart(CameraRecordConfig config) {
        offerHolder.setVisible(false);
        settingsButton.setVisibility(View.GONE);
        switchCameraButton.setEnabled(false);
        gameButton.setVisibility(View.GONE);
        clapperboardButton.setVisibility(View.GONE);
        // Hides the navigation-type controls for the duration of the recording; `onRecordingStop`
        // and `onActivityResume` bring them back.
        updateControls(false, true);
    }

    @Override
    public void onRecordingStop(StopVideoRecordingInfo info) {
        if (info.file != null) {
            Snackbar.make(root,
                    activity.getString(R.string.finishedFile, info.file.getPath()), Snackbar.LENGTH_LONG)
                    .setAction(R.string.open, v -> new UtilFile(info.file).externalOpenFile(root.getContext(), null))
                    .show();
        }
        // After a start, `mWasPlaying` is true, so the first of this call and
        // `onPostprocessingStarted` swaps the icon and stores false. The second call then sees
        // (false, false) and returns without animating again.
        updateControls(mWasPlaying, false);
        swypeViewHolder.hide();

        offerHolder.setVisible(true);
        switchCameraButton.setEnabled(true);
        settingsButton.setVisibility(View.VISIBLE);
        gameButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void OnFpsUpdate(float fps, float videoFps) {
        // Both rates use one decimal, with a trailing space: 29.97 and 30 give "30.0/30.0 fps ".
        fpsView.setText(String.format(Locale.getDefault(), "%.1f/%.1f fps ", fps, videoFps));
    }

    private void onPostprocessingStarted() {
        updateControls(mWasPlaying, false);
    }

    @Override
    public boolean onLongClick(View v) {
        // Only the record button is handled; any other view returns false so the long press is not
        // consumed.
        switch (v.getId()) {
            case R.id.recordButton:
                swypeViewHolder.toggleDefectView();
                return true;
        }
        return false;
    }

    private void onPreferencesReloaded() {
        fpsView.setVisibility(mission.preferences.isShowFps() ? View.VISIBLE : View.GONE);
    }

    /**
     * Restores the offer, camera switch and settings button; the game button is brought back only
     * by `onRecordingStop`.
     */
    private void onActivityResume() {
        offerHolder.setVisible(true);
        switchCameraButton.setVisibility(View.VISIBLE);
        settingsButton.setVisibility(View.VISIBLE);
    }
}
