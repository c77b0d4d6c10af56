/*
 * Surface holder that drives a ProverCameraRenderer and keeps capture size, trajectory, alpha,
 * color, listener and logger settings to push into its render handler. Each setter stores its
 * value and forwards it only when a render handler exists. Stored values reach the renderer either
 * when it is created (alpha, color) or in onRendererStart (logger, listener, video size, capture
 * size). setProcessingMode switches the handler between detection and proof gathering, starting
 * the recorder first when detection is on. The capture size is re-oriented to the session video
 * size orientation whenever onRendererStart or proof gathering sends it.
 */
package io.prover.cameralib;

import android.content.Context;
import android.graphics.Color;

import io.prover.cameralib.camera2.Size;
import io.prover.cameralib.exception.StartRecorderException;
import io.prover.cameralib.gl.ProverCameraRenderer;
import io.prover.cameralib.gl.ProverRenderHandler;
import io.prover.cameralib.model.CameraSessionConfig;
import io.prover.cameralib.model.IVideoFileOutput;
import io.prover.cameralib.model.command.CameraCommandProcessor;
import io.prover.cameralib.view.SurfacesHolderBase;
import io.prover.common.model.ILogger;
import io.prover.swypeid.detector.IDetectorListener;

public class SurfaceHolderProver extends SurfacesHolderBase<ProverCameraRenderer> {
		/**
		 * Default capture size used until setCaptureSize is called; it is replaced by its
		 * re-oriented copy whenever it is sent at renderer start or for proof gathering.
		 */
		private Size captureSize = new Size(160, 240);
		private int captureMode;
		private int trajectoryMode = 0;
		private boolean showTrajectoryYellowCircles = false;
		private float alpha = 1;
		private int backgroundColor = Color.TRANSPARENT;
		private IDetectorListener detectorListener;
		private ILogger logger;

		public SurfaceHolderProver(Context context, CameraCommandProcessor processor) {
				super(context, processor);
				setRenderMode(1);
		}

		@Override
		protected ProverCameraRenderer createRenderer(Context context, CameraSessionConfig sessionConfig) {
				// Alpha and background color set before the renderer exists are applied here at
				// creation.
				return new ProverCameraRenderer(context).setAlpha(alpha).setBackgroundColor(backgroundColor);
		}

		@Override
		protected void onRendererStart(ProverCameraRenderer renderer) {
				// Stored settings are pushed after the base class has started the renderer, using
				// the handler taken from the renderer itself; trajectory mode is not sent here but
				// on each setProcessingMode call.
				super.onRendererStart(renderer);
				ProverRenderHandler handler = renderer.getRenderHandler();
				handler.setLogger(logger);
				handler.setDetectorListener(detectorListener);
				handler.setVideoSize(sessionConfig.videoSize);
				// The stored size is rotated to match the video size orientation and saved back,
				// so later getCaptureSize calls return the oriented value.
				captureSize = captureSize.toOrientation(sessionConfig.videoSize.getOrientation());
				handler.setCaptureSize(captureSize, captureMode);
		}

		@Override
		public boolean startVideoRecoding() throws StartRecorderException {
				// Recording turns on both detection and proof gathering; false means no handler,
				// session config or recorder target was available.
				return setProcessingMode(true, true);
		}

		public Size getCaptureSize() {
				return captureSize;
		}

		/**
		 * The size is stored and sent as given, without re-orientation; with no handler it waits
		 * for onRendererStart or setProcessingMode.
		 */
		public void setCaptureSize(Size captureSize, int captureMode) {
				this.captureSize = captureSize;
				this.captureMode = captureMode;
				ProverRenderHandler handler = renderHandler();
				if (handler != null) handler.setCaptureSize(captureSize, captureMode);
		}

		public void setTrajectoryMode(int trajectoryMode, boolean showTrajectoryYellowCircles) {
				this.trajectoryMode = trajectoryMode;
				this.showTrajectoryYellowCircles = showTrajectoryYellowCircles;
				ProverRenderHandler handler = renderHandler();
				if (handler != null) handler.sendSetTrajectoryMode(trajectoryMode, showTrajectoryYellowCircles);
		}

		/**
		 * Returns false without sending any state when the handler or session config is missing,
		 * or when detection is requested but no recorder target exists. With runDetection true the
		 * recorder is started before the trajectory and state messages are sent.
		 */
		public boolean setProcessingMode(boolean runDetection, boolean gatheringProofs) throws StartRecorderException {
				ProverRenderHandler handler = renderHandler();
				// Read into a local so the null check and the later orientation lookup use the
				// same reference.
				CameraSessionConfig sessionConfig = this.sessionConfig;

				if (handler == null || sessionConfig == null) {
						return false;
				}

				if (runDetection) {
						IVideoFileOutput recorder = handler.getRecorderTarget();
						if (recorder == null) return false;
						recorder.start();
				}

				if (gatheringProofs) {
						captureSize = captureSize.toOrientation(sessionConfig.videoSize.getOrientation());
						handler.setCaptureSize(captureSize, captureMode);
				}
				// Trajectory settings are re-sent on every call, so values set while no handler
				// existed take effect here.
				handler.sendSetTrajectoryMode(trajectoryMode, showTrajectoryYellowCircles);
				handler.sendSetState(runDetection, gatheringProofs);
				return true;
		}

		@Override
		public ProverRenderHandler renderHandler() {
				return (ProverRenderHandler) super.renderHandler();
		}

		public void setInvertTrajectory(boolean invertTrajectoryX, boolean invertTrajectoryY) {
				ProverRenderHandler handler = renderHandler();
				if (handler != null) handler.setInvertTrajectory(invertTrajectoryX, invertTrajectoryY);
		}

		public void setAlpha(float alpha) {
				this.alpha = alpha;
				ProverRenderHandler handler = renderHandler();
				if (handler != null) handler.setAlpha(alpha);
		}

		public void setBackgroundColor(int color) {
				this.backgroundColor = color;
				ProverRenderHandler handler = renderHandler();
				if (handler != null) handler.setBackgroundColor(backgroundColor);
		}

		public void setDetectorListener(IDetectorListener detectorListener) {
				this.detectorListener = detectorListener;
				ProverRenderHandler handler = renderHandler();
				if (handler != null) handler.setDetectorListener(detectorListener);
		}

		public void setLogger(ILogger logger) {
				this.logger = logger;
				ProverRenderHandler handler = renderHandler();
				if (handler != null) handler.setLogger(logger);
		}
}
