/*
 * Drives a bomb vector animation in which the fuse burns down and the sparks ride its burning tip.
 * The constructor measures the "fuse" path once and records its end point and tangent angle.
 * setProgress then trims the fuse, and moves and turns the "sparks" group by its offset from that
 * starting pose. createSparksAnimator separately flickers three spark strokes on the same
 * drawable, and every change calls invalidateSelf so it is redrawn.
 */
package io.prover.swypeid.game.holder.swype;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Path;
import android.graphics.PathMeasure;

import androidx.vectordrawable.graphics.drawable.MyAnimatedVectorDrawableCompat;
import androidx.vectordrawable.graphics.drawable.MyVectorDrawableCompat.VFullPath;
import androidx.vectordrawable.graphics.drawable.MyVectorDrawableCompat.VGroup;

import io.prover.swypeid.R;
import io.prover.swypeid.util.MathUtil;
import io.prover.swypeid.util.RepeatAnimationListener;

public class BombDrawableHolder {

	public final MyAnimatedVectorDrawableCompat drawable;
	private final VFullPath fusePath;
	private final VGroup sparksGroup;
	/**
	 * pathMeasure, pos and tan are reused on each setProgress call; getPosTan fills pos and tan in
	 * place.
	 */
	private final PathMeasure pathMeasure;
	private final float pathLength;
	private final float[] pos;
	private final float[] tan;

	/**
	 * Pose at the fuse's far end, where the sparks sit as authored; later moves are relative to
	 * it.
	 */
	private final float initialX;
	private final float initialY;
	private final float initialAngle;

	public BombDrawableHolder(Context context) {
		final int drawableId = R.drawable.ic_bomb_animated;
		drawable = MyAnimatedVectorDrawableCompat.create(context, drawableId);

		fusePath = drawable.getTargetPathByName("fuse");
		sparksGroup = drawable.getTargetGroupByName("sparks");
		pathMeasure = new PathMeasure();
		pos = new float[2];
		tan = new float[2];
		if (fusePath != null && sparksGroup != null) {
			final Path path = new Path();

			fusePath.toPath(path);
			pathMeasure.setPath(path, false);
			pathLength = pathMeasure.getLength();
			// Sampling at pathLength takes the far end of the fuse, which is where the sparks
			// start.
			pathMeasure.getPosTan(pathLength, pos, tan);
			initialX = pos[0];
			initialY = pos[1];
			initialAngle = MathUtil.getAngle(tan[0], tan[1]);

			// Pivoting on the fuse tip makes setRotation turn the sparks around the tip rather
			// than the group origin.
			sparksGroup.setPivotX(initialX);
			sparksGroup.setPivotY(initialY);
		} else {
			pathLength = 0f;
			initialX = 0f;
			initialY = 0f;
			initialAngle = 0f;
		}
	}

	float progress;
	public void setProgress(float progress) {
		// Maps input 0..1 onto 0.05..1 so the fuse is never trimmed away: 0 gives 0.05, 0.5 gives
		// 0.525, 1 gives 1.
		progress = 0.05F + progress*0.95F;
		this.progress = progress;

		final float len = pathLength * progress;
		pathMeasure.getPosTan(len, pos, tan);

		final float angle = MathUtil.getAngle(tan[0], tan[1]);
		// Both moves are differences from the initial pose, so at progress 1 they are zero and the
		// sparks stay where drawn.
		sparksGroup.setTranslateX(pos[0] - initialX);
		sparksGroup.setTranslateY(pos[1] - initialY);
		sparksGroup.setRotation(angle - initialAngle);

		fusePath.setTrimPathEnd(progress);
		drawable.invalidateSelf();
	}

	public Animator createSparksAnimator() {
		final VFullPath[] sparkPaths = new VFullPath[]{
				drawable.getTargetPathByName("spark1"),
				drawable.getTargetPathByName("spark2"),
				drawable.getTargetPathByName("spark3")
		};
		
		if (sparkPaths[0] == null || sparkPaths[1] == null || sparkPaths[2] == null) {
			// spark paths not found: return a placeholder animator
			return ValueAnimator.ofFloat(0, 1f).setDuration(10000);
		}

		// The set below plays three phases in turn: a 100 ms fade-in with strokes trimmed to a
		// sliver, 300 ms growing each stroke from 0.01 to full length, and a 300 ms fade-out, 700
		// ms in all.
		final ValueAnimator sparksAppear = ValueAnimator.ofFloat(0, 1f).setDuration(100);
		sparksAppear.addUpdateListener(animation -> {
			final float va = (float) animation.getAnimatedValue();
			for (int i = 0; i < sparkPaths.length; i++) {
				final VFullPath sparkPath = sparkPaths[i];
				sparkPath.setTrimPathEnd(0.01f);
				sparkPath.setStrokeAlpha(va);
			}
			drawable.invalidateSelf();
		});

		final ValueAnimator sparksLoop = ValueAnimator.ofFloat(0.01f, 1f).setDuration(300);
		sparksLoop.addUpdateListener(animation -> {
			final float va = (float) animation.getAnimatedValue();
			for (int i = 0; i < sparkPaths.length; i++) {
				final VFullPath sparkPath = sparkPaths[i];
				sparkPath.setTrimPathEnd(va);
			}
			drawable.invalidateSelf();
		});

		final ValueAnimator sparksDisappear = ValueAnimator.ofFloat(1f, 0f).setDuration(300);
		sparksDisappear.addUpdateListener(animation -> {
			final float va = (float) animation.getAnimatedValue();
			for (int i = 0; i < sparkPaths.length; i++) {
				final VFullPath sparkPath = sparkPaths[i];
				sparkPath.setStrokeAlpha(va);
			}
			drawable.invalidateSelf();
		});

		final AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playSequentially(
				sparksAppear,
				sparksLoop,
				sparksDisappear
		);
		animatorSet.addListener(new RepeatAnimationListener());

		return animatorSet;
	}
}
