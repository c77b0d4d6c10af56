package io.prover.swypeid.viewholder;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.prover.cameralib.view.AutoFitTextureView;
import io.prover.common.model.RootModel;
import io.prover.swypeid.model.SwypeIdMission;

/**
 * Puts the camera preview into its container, centred, and keeps the screen on while recording.
 * Serves the camera screen and the game's screens alike.
 */
public class CameraViewHolder2 implements ICameraViewHolder {
    private final FrameLayout container;

    public CameraViewHolder2(FrameLayout container, Activity activity, RootModel<?, ? extends SwypeIdMission, ?> rootModel) {
        this.container = container;
        SwypeIdMission mission = rootModel.mission;
        AutoFitTextureView previewView = mission.camera.getPreviewView();
        if (previewView.getParent() != null) {
            ((ViewGroup) previewView.getParent()).removeView(previewView);
        }
        container.addView(previewView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mission.camera.onRecordingStart.add(config -> container.setKeepScreenOn(true));
        mission.camera.onRecordingStop.add(info -> container.setKeepScreenOn(false));
    }
}
