/*
 * Drives the camera controls and the circle hint on the game screen from mission state. The
 * constructor creates the swype code holder, wires the switch camera and flash buttons to
 * mission.camera, subscribes to camera opens and state changes, reloads preferences and keeps the
 * screen on. During WAIT_FOR_CIRCLE it schedules the hint on a main-looper Handler one second
 * later; GOT_CIRCLE and WAIT_GAME_MODE cancel that pending post.
 */
package io.prover.swypeid.game.holder;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import io.prover.cameralib.CameraInfo;
import io.prover.common.util.ThrottleClick;
import io.prover.common.view.CheckableImageButton;
import io.prover.swypeid.R;
import io.prover.swypeid.game.model.GameMission;
import io.prover.swypeid.game.model.GameMission.GameState;
import io.prover.swypeid.game.model.GameRootModel;
import io.prover.swypeid.view.AplhaControlsHolder;

public class GameControlsViewHolder {
    private final GameMission mission;
    private final CheckableImageButton flashButton;
    private final AplhaControlsHolder cameraContorlsHolder;
    private final AplhaControlsHolder doRoundHintHolder;
    private final ConstraintLayout root;
    private final View doRoundHintView;
    private final ViewGroup cameraControlsContainer;
    private final GameSwypeCodeViewHolder swypeViewHolder;
    private final View switchCameraButton;
    private final GameRootModel rootModel;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable showCircleRunnable;

    public GameControlsViewHolder(GameRootModel rootModel, Activity activity, ConstraintLayout root) {
        this.rootModel = rootModel;
        this.mission = rootModel.mission;
        this.root = root;
        swypeViewHolder = new GameSwypeCodeViewHolder(root, mission);

        cameraControlsContainer = root.findViewById(R.id.cameraControlsContainer);
        flashButton = root.findViewById(R.id.switchFlashButton);
        switchCameraButton = root.findViewById(R.id.switchCameraButton);
        doRoundHintView = root.findViewById(R.id.doRoundHintView);
        switchCameraButton.setOnClickListener(new ThrottleClick(mission.camera::openNextCamera));
        flashButton.setOnCheckedChangeListener((b, isChecked)-> {
            mission.camera.setFlashEnabled(isChecked);
        });
        cameraContorlsHolder = new AplhaControlsHolder(cameraControlsContainer);
        doRoundHintHolder = new AplhaControlsHolder(doRoundHintView);

        // Flash availability is refreshed on every camera open, since each camera is checked for a
        // flash separately.
        mission.camera.onCameraOpen.add(this::onCameraOpen);
        mission.onGameStateChanged.add(this::onGameStateChanged);

        // The controls start hidden and first appear on WAIT_FOR_CODE.
        cameraControlsContainer.setVisibility(View.GONE);

        mission.preferences.reloadPreferences();

        // Keeps the display awake while the root is shown in a window.
        root.setKeepScreenOn(true);
        // Rechecks the state when it runs, because the mission may have left WAIT_FOR_CIRCLE
        // during the delay.
        showCircleRunnable = ()-> {
            if (mission.getGameState() == GameState.WAIT_FOR_CIRCLE) {
                doRoundHintHolder.setVisibile(true);
            }
        };
        flashButton.setOnLongClickListener(v-> {
            mission.detector.setCaptureFrames(5);
            return true;
        });
    }


    /**
     * Disables the flash toggle when the opened camera has no flash, and syncs its checked state
     * with the camera's current flash setting.
     */
    private void onCameraOpen(CameraInfo cameraInfo) {
        flashButton.setEnabled(cameraInfo.hasFlash);
        flashButton.setChecked(mission.camera.isFlashEnabled());
    }

    /**
     * States not listed leave the controls untouched. NOT_READY and WAIT_FOR_CODE set the
     * container's visibility directly, while WAIT_GAME_MODE and GOT_CIRCLE go through the
     * AplhaControlsHolder wrappers.
     */
    private void onGameStateChanged(int gameState, int gameStateOld) {
        switch (gameState) {
            case GameState.NOT_READY:
                cameraControlsContainer.setVisibility(View.GONE);
                swypeViewHolder.hide();
                break;
            case GameState.WAIT_GAME_MODE:
                cameraContorlsHolder.setVisibile(false);
                doRoundHintHolder.setVisibile(false);
                swypeViewHolder.hide();
                // Drops a hint still pending from a wait that was abandoned.
                handler.removeCallbacks(showCircleRunnable);
                break;
            case GameState.WAIT_FOR_CODE:
                cameraControlsContainer.setVisibility(View.VISIBLE);
                break;
            case GameState.WAIT_FOR_CIRCLE:
                swypeViewHolder.hide();
                switchCameraButton.setEnabled(true);
                // Each entry posts a new delayed hint; the state check inside it turns a stale
                // post into a no-op.
                handler.postDelayed(showCircleRunnable, 1000);
                break;
            case GameState.GOT_CIRCLE:
                handler.removeCallbacks(showCircleRunnable);
                cameraContorlsHolder.setVisibile(false);
                doRoundHintHolder.setVisibile(false);
                break;
        }
    }

}
