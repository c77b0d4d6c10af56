/*
 * Extends SwypeV2DrawableHolder with three circular gradient progress drawables, for the center,
 * the target and the second target, all created from the same context at construction.
 */
package io.prover.swypeid.game.holder.swype;

import android.content.Context;

import io.prover.common.v1.widget.CircularProgressGradientDrawable;
import io.prover.swypeid.viewholder.swype.SwypeV2DrawableHolder;

public class GameSwypeDrawableHolder extends SwypeV2DrawableHolder {
	public final CircularProgressGradientDrawable centerProgress;
	public final CircularProgressGradientDrawable targetProgress;
	public final CircularProgressGradientDrawable target2Progress;

	public GameSwypeDrawableHolder(Context context) {
		super(context);

		centerProgress = new CircularProgressGradientDrawable(context);
		targetProgress = new CircularProgressGradientDrawable(context);
		target2Progress = new CircularProgressGradientDrawable(context);
	}
}
