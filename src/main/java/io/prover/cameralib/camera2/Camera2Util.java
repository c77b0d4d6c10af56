/*
 * Static camera image helpers: a conversion from YUV420 semi-planar bytes to packed ARGB ints, and
 * a comparator that orders sizes by pixel area.
 */
package io.prover.cameralib.camera2;

import java.util.Comparator;

public class Camera2Util {
		// Converts a YUV420 semi-planar frame (interleaved V,U chroma) to ARGB pixels
		public static int[] decodeYUV420SP(byte[] yuv420sp, int width, int height) {
				final int frameSize = width * height;
				int[] rgba = new int[frameSize];

				for (int j = 0, yp = 0; j < height; j++) {
						// Chroma rows follow the width*height luma plane and each one serves two
						// luma rows, so row j reads from frameSize + (j/2)*width.
						int uvp = frameSize + (j >> 1) * width;
						int u = 0, v = 0;
						for (int i = 0; i < width; i++, yp++) {
								int y = 0xff & yuv420sp[yp];
								// A V,U pair is read on each even column and reused for the next
								// odd column, so two horizontal pixels share one chroma sample.
								if ((i & 1) == 0) {
										v = 0xff & yuv420sp[uvp++];
										u = 0xff & yuv420sp[uvp++];
								}

								// Channels are computed in fixed point scaled by 1024 and clamped
								// below to 0..262143, an 18-bit range.
								y = ((y - 16) * 1192);
								if (y < 0) y = 0;
								int r = (y + (v - 128) * 1634);
								int g = (y - (v - 128) * 833 - (u - 128) * 400);
								int b = (y + (u - 128) * 2066);

								if (r < 0) r = 0;
								else if (r > 262143) r = 262143;

								if (g < 0) g = 0;
								else if (g > 262143) g = 262143;

								if (b < 0) b = 0;
								else if (b > 262143) b = 262143;

								// Shifts of 6, 2 and 10 move the top 8 bits of each 18-bit channel
								// into the red, green and blue bytes, with alpha forced to 0xff.
								rgba[yp] = ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff) | 0xff000000;
						}
				}
				return rgba;
		}

		/**
		 * Yields only -1, 0 or 1 from the area difference, so sizes of equal area compare equal
		 * even when their shapes differ.
		 */
		static class CompareSizesByArea implements Comparator<Size> {
				@Override
				public int compare(Size lhs, Size rhs) {
						// We cast here to ensure the multiplications won't overflow
						return Long.signum((long)lhs.width * lhs.height - (long)rhs.width * rhs.height);
				}
		}
}
