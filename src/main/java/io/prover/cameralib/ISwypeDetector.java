/*
 * Interface for a detector that is given a swype code, a capture size and mode, frame-storage
 * requests and code steps, and reports results through a detector listener.
 */
package io.prover.cameralib;

import io.prover.cameralib.camera2.Size;
import io.prover.swypeid.detector.IDetectorListener;
import io.prover.swypeid.model.ISwypeCode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface ISwypeDetector {
		/**
		 * Source retention means the annotation is dropped at compile time, so nothing checks at
		 * run time that a capture mode is one of the three constants below.
		 */
		@Retention(RetentionPolicy.SOURCE)
		@Target({ElementType.FIELD, ElementType.LOCAL_VARIABLE, ElementType.METHOD, ElementType.PARAMETER})
		@interface PreferredCaptureMode{
				int PACKED = 0,
								UNPACKED = 1,
								COMPARE = 2;
		}
		void setSwypeCode(ISwypeCode code);
		void resetDetector(boolean clearMarks);
		void storeFrames(int frameNumber);
		void setCaptureSize(Size size, @PreferredCaptureMode int captureMode);
		void addSwypeCodeStep(int x, int y);
		void setDetectorListener(IDetectorListener listener);
}
