/*
 * Runs the training screen: camera-switch, flash and restart buttons, plus hint and success views
 * that follow the swype detector's state. Each camera preview start begins a new training game and
 * loads the training template, which is handed to the mission as its test template. Detector
 * states change the views, some after a one-second delay that is checked again against the latest
 * state when it fires. A failed swype code restarts the mission shortly afterwards. The restarted
 * flag is shared across starts: the first game uses the first training code and later games pass
 * none.
 */
package io.prover.swypeid.viewholder;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.transition.TransitionManager;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import io.prover.cameralib.CameraInfo;
import io.prover.cameralib.camera2.Size;
import io.prover.common.util.ThrottleClick;
import io.prover.common.v1.transport.model.game.GameMode;
import io.prover.common.view.CheckableImageButton;
import io.prover.swypeid.Const;
import io.prover.swypeid.R;
import io.prover.swypeid.detector.DetectionState;
import io.prover.swypeid.detector.DetectionStateChange;
import io.prover.swypeid.game.model.GameMission;
import io.prover.swypeid.game.model.GameMission.GameState;
import io.prover.swypeid.game.model.GameRootModel;
import io.prover.swypeid.model.SwypeCode;
import io.prover.swypeid.templates.Template;
import io.prover.swypeid.templates.TemplateLoader;

public class TrainingControlsViewHolder {
    private final ConstraintLayout root;
    private final GameMission mission;
    private final TrainingTemplateControlsHolder templateHolder;
    private final View switchCameraButton;
    private final CheckableImageButton flashButton;
    private final View restartButton;
    private final View doRoundHintView;
    private final View youDidItImageView;
    private final SwypeViewHolderV2 swypeViewHolder;
    private final GameRootModel rootModel;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public TrainingControlsViewHolder(GameRootModel rootModel, Activity activity, ConstraintLayout root) {
        this.rootModel = rootModel;
        this.mission = rootModel.mission;
        this.root = root;

        swypeViewHolder = new SwypeViewHolderV2(root, mission);
        // The template controls subscribe to the same mission, so they react to the same template
        // and detector events.
        templateHolder = new TrainingTemplateControlsHolder(rootModel.mission, root);

        flashButton = root.findViewById(R.id.switchFlashButton);
        restartButton = root.findViewById(R.id.buttonRestart);
        doRoundHintView = root.findViewById(R.id.doRoundHintView);
        youDidItImageView = root.findViewById(R.id.youDidItImageView);
        switchCameraButton = root.findViewById(R.id.switchCameraButton);

        switchCameraButton.setOnClickListener(new ThrottleClick(mission.camera::openNextCamera));
        flashButton.setOnCheckedChangeListener((buttonView, isChecked) -> mission.camera.setFlashEnabled(isChecked));
        restartButton.setOnClickListener(new ThrottleClick(this::restartTraining));
        // Restart stays hidden until the detector reports the swype code as done.
        restartButton.setVisibility(View.GONE);

        mission.camera.onCameraOpen.add(this::onCameraOpen);
        mission.camera.previewStart.add(this::onPreviewStart);
        mission.detector.latestStateChanged.add(this::onChangeDetectorState);
        mission.onGameStateChanged.add(this::onGameStateChanged);

        mission.preferences.reloadPreferences();

        // Keeps the display on while this view is attached, so the screen does not dim during a
        // training round.
        root.setKeepScreenOn(true);
    }

    /**
     * Every preview start begins a fresh training round through the same path as the restart
     * button.
     */
    private void onPreviewStart(@NonNull CameraInfo cameraInfo, @NonNull Size size) {
        restartTraining();
    }

    /**
     * False until the first round starts. It picks between the fixed first training code and no
     * code.
     */
    private boolean restarted;
    private void restartTraining() {
        TransitionManager.beginDelayedTransition(root);
        doRoundHintView.setVisibility(View.VISIBLE);
        youDidItImageView.setVisibility(View.GONE);
        restartButton.setVisibility(View.GONE);

        if (restarted) {
            Math.random();
            int length = Const.TRAINING_SWYPE_CODES.length;
            mission.startGame(GameMode.Training, null);
        } else {
            mission.startGame(GameMode.Training, new SwypeCode(Const.TRAINING_SWYPE_CODES[0]));
            restarted = true;
        }

        // The training template is loaded again on each restart. It reaches the mission
        // asynchronously through onTemplateLoaded, and a null result is passed on as is.
        new TemplateLoader(root.getContext(), Template.composeTemplateId("training/training.phdt", true),
                this::onTemplateLoaded)
                .execute();
    }

    private void onTemplateLoaded(@Nullable Template template) {
        mission.templates.setTestTemplate(template);
    }

    /**
     * Null changes and states not listed here are ignored. The delayed blocks check the detector's
     * latest state when they run, so a state that has already moved on within the second does not
     * show stale hint or success views.
     */
    private void onChangeDetectorState(@Nullable DetectionStateChange change) {
        if (change == null) {
            return;
        }
        switch (change.state.state) {
            case WaitingForCircle:
                switchCameraButton.setEnabled(true);
                handler.postDelayed(() -> {
                    if (mission.detector.getLatestState() == DetectionState.State.WaitingForCircle) {
                        TransitionManager.beginDelayedTransition(root);
                        doRoundHintView.setVisibility(View.VISIBLE);
                    }
                }, 1000);
                break;
            case WaitingToStartSwypeCode:
                // Camera switching is disabled from the swype code's start until the detector
                // reports it done or waiting for a circle again.
                switchCameraButton.setEnabled(false);
                TransitionManager.beginDelayedTransition(root);
                doRoundHintView.setVisibility(View.GONE);
                break;
            case SwypeCodeDone:
                switchCameraButton.setEnabled(true);
                handler.postDelayed(() -> {
                    if (mission.detector.getLatestState() == DetectionState.State.SwypeCodeDone) {
                        TransitionManager.beginDelayedTransition(root);
                        youDidItImageView.setVisibility(View.VISIBLE);
                        restartButton.setVisibility(View.VISIBLE);
                    }
                }, 1000);
                break;
        }
    }

    /**
     * The flash toggle is enabled only for cameras that report a flash, and its checked state is
     * synced with the camera model on each open.
     */
    private void onCameraOpen(@NonNull CameraInfo cameraInfo) {
        flashButton.setEnabled(cameraInfo.hasFlash);
        flashButton.setChecked(mission.camera.isFlashEnabled());
    }

    private void onGameStateChanged(int state, int extra) {
        if (state == GameState.FAILED_SWYPE_CODE) {
            // The 500 delay leaves the failure on screen briefly before the mission restarts.
            handler.postDelayed(rootModel.mission::restart, 500);
        }
    }
}
