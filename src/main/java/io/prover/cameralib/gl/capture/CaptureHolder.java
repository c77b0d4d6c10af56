/*
 * Wraps whichever capturer is active and times every capture. setCaptureMode() picks the strategy:
 * 0 gives the packed capturer, 1 gives the Lanczos one, and 2 gives a comparer that runs the
 * packed and unpacked capturers side by side. A new capturer is not configured when it is created,
 * so configure() has to run after a mode change before frames can come out. Any other mode value
 * leaves the current capturer as it was.
 */
package io.prover.cameralib.gl.capture;

import io.prover.cameralib.camera2.Size;
import io.prover.cameralib.gl.IVideoFrame;
import io.prover.cameralib.gl.IVideoFrameRecycler;
import io.prover.cameralib.gl.lib.EglCore;
import io.prover.cameralib.gl.model.GlTextures;
import io.prover.cameralib.gl.model.TextureFBO;
import io.prover.cameralib.gl.prog.ProverProgramHolder;
import io.prover.cameralib.stats.StatsCollector;

public class CaptureHolder implements ICapturer {
  private ICapturer capturer;

  private Size captureSize;

  private final IVideoFrameRecycler frameRecycler;
  private final GlTextures textures;
  /**
   * Collects the duration of each captureFrame() call of the active capturer.
   */
  private final StatsCollector captureStatsCollector = new StatsCollector(500000, 50, 100000);

  private final ProverProgramHolder programHolder;

  public CaptureHolder(
      IVideoFrameRecycler frameRecycler, GlTextures textures, ProverProgramHolder programHolder) {
    this.frameRecycler = frameRecycler;
    this.textures = textures;
    this.programHolder = programHolder;
  }

  /**
   * When the active capturer already has the class the mode asks for, it is kept, and its buffers
   * and configuration stay. Otherwise the old one is released and the new one is created without a
   * size.
   */
  public void setCaptureMode(int captureMode, EglCore eglCore) {
    switch (captureMode) {
      case 0:
        {
          {
            releaseCapturerIfNotOfClass(CapturerDrawToLuminancePacked.class);
            if (capturer == null) {
              capturer = new CapturerDrawToLuminancePacked(frameRecycler, textures, programHolder);
            }
          }
        }
        break;
      case 1:
        {
          {
            releaseCapturerIfNotOfClass(LanczosCapture.class);
            if (capturer == null) {
              capturer = new LanczosCapture(frameRecycler, textures, programHolder);
            }
          }
        }
        break;
      case 2:
        {
          {
            releaseCapturerIfNotOfClass(CapturerComparer.class);
            if (capturer == null) {
              // The packed capturer comes first, so its frame is the one the comparer returns.
              capturer =
                  new CapturerComparer(
                      new CapturerDrawToLuminancePacked(frameRecycler, textures, programHolder),
                      new CapturerDrawToLuminanceUnpacked(frameRecycler, textures, programHolder));
            }
          }
        }
        break;
    }
  }

  @Override
  public void configure(Size captureSize, Size videoSize) {
    // The size is stored even when there is no capturer yet. It is still not passed on to a
    // capturer that a later setCaptureMode() creates.
    this.captureSize = captureSize;
    if (capturer != null) {
      capturer.configure(captureSize, videoSize);
    }
  }

  @Override
  public IVideoFrame captureFrame(TextureFBO fboInput, long timestamp) {
    if (capturer == null) {
      return null;
    }
    // Only the call to the active capturer is timed, including the frames it skips and returns as
    // null.
    captureStatsCollector.startInterval();
    IVideoFrame frame = capturer.captureFrame(fboInput, timestamp);
    captureStatsCollector.endInterval();
    return frame;
  }

  /**
   * Clears the timing statistics so that measurement starts again from the first frame.
   */
  public void onFirstFrame() {
    captureStatsCollector.reset();
  }

  public void onDone() {
  }

  @Override
  public void release() {
    if (capturer != null) {
      capturer.release();
    }
  }

  /**
   * Compares exact runtime classes, so a subclass counts as a different class and gets released.
   */
  private void releaseCapturerIfNotOfClass(Class captureClass) {
    if (capturer == null) {
      return;
    }
    if (capturer.getClass() != captureClass) {
      capturer.release();
      capturer = null;
    }
  }

  @Override
  public String getCaptureMode() {
    // Returns null while no mode has been set.
    return capturer == null ? null : capturer.getCaptureMode();
  }
}
