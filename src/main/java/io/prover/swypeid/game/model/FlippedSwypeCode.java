/*
 * Presents another swype code with its directions mirrored horizontally, vertically or both.
 * Length, durations and the fixed-length flag pass through unchanged. A further flip toggles a
 * flag over the same underlying code instead of wrapping again, so two horizontal flips give back
 * the original directions.
 */
package io.prover.swypeid.game.model;

import io.prover.swypeid.model.ISwypeCode;
import io.prover.swypeid.model.SwypePoint;

public class FlippedSwypeCode implements ISwypeCode {

	private final ISwypeCode originalSwypeCode;
	private final boolean flipX;
	private final boolean flipY;
	private String swypeCodeString;

	public FlippedSwypeCode(ISwypeCode originalSwypeCode, boolean flipX, boolean flipY) {
		this.originalSwypeCode = originalSwypeCode;
		this.flipX = flipX;
		this.flipY = flipY;
	}

	@Override
	public String getCode() {
		return getCodeV2();
	}

	@Override
	public String getCodeV2() {
		// The string is cached but rebuilt whenever the wrapped code's length changes. After a
		// leading '*', each direction becomes a digit by adding 48, the code of '0'.
		if (swypeCodeString == null || swypeCodeString.length() != length() + 1) {
			final int len = length();
			char[] chars = new char[len + 1];
			chars[0] = '*';
			for (int i = 0; i < len; i++) {
				chars[i + 1] = (char)(getDirectionAtIndex(i) + 48);
			}
			swypeCodeString = new String(chars);
		}
		return swypeCodeString;
	}

	@Override
	public int length() {
		return originalSwypeCode.length();
	}

	@Override
	public ISwypeCode flipHorizontal() {
		return new FlippedSwypeCode(originalSwypeCode, !flipX, flipY);
	}

	@Override
	public ISwypeCode flipVertical() {
		return new FlippedSwypeCode(originalSwypeCode, flipX, !flipY);
	}

	@Override
	public int getDirectionAtIndex(int index) {
		int dir = originalSwypeCode.getDirectionAtIndex(index);
		if (flipY) dir = SwypePoint.flipDirectionVertical(dir);
		if (flipX) dir = SwypePoint.flipDirectionHorizontal(dir);
		return dir;
	}

	@Override
	public boolean isFixedLengthSwype() {
		return originalSwypeCode.isFixedLengthSwype();
	}

	@Override
	public int getDurationForIndex(int i) {
		return originalSwypeCode.getDurationForIndex(i);
	}
}
