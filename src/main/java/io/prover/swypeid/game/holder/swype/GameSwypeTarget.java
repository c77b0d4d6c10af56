/*
 * Shows the swype target as the animated bomb, with an optional circular time ring. The fuse and
 * the ring's trim both follow setProgress. The drawable is either the bomb alone or a
 * LayerDrawable with the ring on top. The class also reports where the ring's center sits inside
 * the drawable, and it starts or cancels the sparks animation.
 */
package io.prover.swypeid.game.holder.swype;

import android.animation.Animator;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import io.prover.common.v1.widget.CircularProgressGradientDrawable;
import io.prover.swypeid.viewholder.swype.DrawableAnimator;
import io.prover.swypeid.viewholder.swype.ISwypeTargetAnimator;

public class GameSwypeTarget extends DrawableAnimator implements ISwypeTargetAnimator {
	public final CircularProgressGradientDrawable progressDr;
	/**
	 * A separate animator lets the ring fade on its own, as animateFillDisappear does.
	 */
	private final DrawableAnimator progressAnimator = new DrawableAnimator();
	private final BombDrawableHolder bombDrawableHolder;
	private final GameSwypeDrawableHolder drawables;
	private final Animator sparksAnimator;
	int centerX;
	int centerY;
	int centerXShift;
	int centerYShift;

	public GameSwypeTarget(GameSwypeDrawableHolder drawables) {
		bombDrawableHolder = new BombDrawableHolder(drawables.context);
		this.drawables = drawables;

		progressDr = new CircularProgressGradientDrawable(drawables.context);
		final float dpToPx = drawables.context.getResources().getDisplayMetrics().density;
		progressDr.setStrokeWidth(2 * dpToPx);
		progressDr.setShader(new LinearGradient(0, 0, 1, 0, 0xFFFF0072, 0xFF6000FF, Shader.TileMode.MIRROR));
		progressAnimator.setDrawable(progressDr);
		progressDr.setStartEndTrim(0f, 1f);

		setDrawable(bombDrawableHolder.drawable);

		int intW = drawable.getIntrinsicWidth();
		int intH = drawable.getIntrinsicHeight();
		// A fixed point in the bomb art, in dp scaled to pixels; createDrawableWithProgress
		// centers the ring on the same point.
		centerX = (int) (18.47 * dpToPx);
		centerY = (int) (31.86 * dpToPx);

		// Offset from the drawable's middle to that point: at density 2, centerX is 36, so a
		// drawable 100 px wide gives a shift of 14.
		centerXShift = intW / 2 - centerX;
		centerYShift = intH / 2 - centerY;
		
		sparksAnimator = bombDrawableHolder.createSparksAnimator();
	}

	private boolean showTimeCircularDrawable = false;
	public void setShowTimeCircularDrawable(boolean show) {
		showTimeCircularDrawable = show;

		if (show) {
			// Each call builds a new LayerDrawable, with the bomb first and the ring drawn over
			// it.
			setDrawable(createDrawableWithProgress(bombDrawableHolder.drawable));
		} else {
			setDrawable(bombDrawableHolder.drawable);
		}
	}

	@Override
	public Drawable animateFillDisappear() {
		reset(true);
		progressAnimator.alphaAnimator(800, 0, false).start();
		return drawable;
	}

	@Override
	public Drawable animateAppear() {
		reset(false);
		alphaAnimator(400, 0, true).start();
		return drawable;
	}

	@Override
	public Drawable animateDisappear() {
		reset(true);
		alphaAnimator(400, 0, false).start();
		return drawable;
	}

	private Drawable createDrawableWithProgress(Drawable innerDrawable) {
		final Drawable[] drawables = new Drawable[2];
		drawables[0] = innerDrawable;
		drawables[1] = progressDr;

		final LayerDrawable layerDrawable = new LayerDrawable(drawables);
		int w = innerDrawable.getIntrinsicWidth();
		int h = innerDrawable.getIntrinsicHeight();
		final float dpToPx = this.drawables.context.getResources().getDisplayMetrics().density;
		// The 26 dp ring starts at 5.47 dp and 18.86 dp, so its center falls on 18.47 dp, 31.86
		// dp, the same point as centerX and centerY. The right and bottom insets take what
		// remains: at density 2 and width 100, left 10 plus ring 52 leaves 38 on the right.
		int insetLeft = (int) (5.47f * dpToPx);
		int insetTop = (int) (18.86f * dpToPx);
		int ringWidth = (int) (26f * dpToPx);
		int ringHeight = (int) (26f * dpToPx);
		int insetRight = w - insetLeft - ringWidth;
		int insetBottom = h - insetTop - ringHeight;
		layerDrawable.setLayerInset(1, insetLeft, insetTop, insetRight, insetBottom);

		return layerDrawable;
	}

	private float progress = 1f;

	public float getProgress() {
		return progress;
	}
	public void setProgress(float p) {
		progress = p;
		// The ring shows the last p of its circle: p 1 draws all of it, and p 0.25 keeps 0.75..1.
		progressDr.setStartEndTrim(1f - p, 1f);
		bombDrawableHolder.setProgress(p);
	}

	public int getCenterShiftX() {
		return centerXShift;
	}
	public int getCenterShiftY() {
		return centerYShift;
	}
	public int getCenterX() {
		return centerX;
	}
	public int getCenterY() {
		return centerY;
	}

	public void startAnimator() {
		sparksAnimator.start();
	}

	public void stopAnimator() {
		sparksAnimator.cancel();
	}
}
