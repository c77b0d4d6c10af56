/*
 * Drives the game version of the swype code overlay: it builds game-specific target drawables,
 * keeps a counter or timer label centred on the centre view, and turns detector state changes into
 * target progress, label text and a pulsing scale animation on both target views. Which label
 * shows, and whether the targets draw a time ring, is set by configure, which onSwypeCodeSet calls
 * with values taken from the code's fixed-length flag. Detector events reach
 * onDetectionStateChanged after the base class has handled them. The pulse starts on circle
 * detection and is stopped, along with the target animators, by hide and by detaching from the
 * window.
 */
package io.prover.swypeid.game.holder;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import io.prover.swypeid.detector.DetectionState;
import io.prover.swypeid.detector.DetectionStateChange;
import io.prover.swypeid.game.holder.swype.GameSwypeDrawableHolder;
import io.prover.swypeid.game.holder.swype.GameSwypeTarget;
import io.prover.swypeid.game.model.GameMission;
import io.prover.swypeid.model.ISwypeCode;
import io.prover.swypeid.util.RepeatAnimationListener;
import io.prover.swypeid.viewholder.SwypeViewHolderV2;
import io.prover.swypeid.viewholder.swype.SwypeV2Arrow;
import io.prover.swypeid.viewholder.swype.SwypeV2Center;

import java.util.Locale;

public class GameSwypeCodeViewHolder extends SwypeViewHolderV2 implements ViewTreeObserver.OnWindowAttachListener {
    /**
     * Repeating pulse, built once in the constructor, started on CircleDetected and cancelled in
     * hide and onWindowDetached.
     */
    private final Animator scaleBombAnimator;
    private final GameMission mission;

    /**
     * Display flags set only through configure; showCountAtCenter and showTimerAtCenter choose
     * what onDetectionStateChanged writes into targetCounter.
     */
    private boolean progressAtCenter;
    private boolean progressAtTarget;
    private boolean showCountAtCenter;
    private boolean showTimerAtCenter;
    /**
     * Label added to root in the constructor and constrained on all four sides to the centre view,
     * so it sits centred over it.
     */
    private final TextView targetCounter;
    /**
     * Game-typed references that createDrawables also stores in the superclass fields of the same
     * names.
     */
    private GameSwypeTarget target1Dr;
    private GameSwypeTarget target2Dr;

    public GameSwypeCodeViewHolder(ViewGroup group, GameMission mission) {
        super(group, mission);
        this.mission = mission;

        targetView.setAlpha(1.0f);
        target2View.setAlpha(1.0f);

        root.getViewTreeObserver().addOnWindowAttachListener(this);

        scaleBombAnimator = createScaleBombAnimator();

        // target1Dr and target2Dr are read here without being assigned in this constructor, so
        // createDrawables must already have run. They have no initializers, so values set during
        // the superclass constructor are kept. Pivots at the drawable centres make the pulse scale
        // each view around its target's centre.
        targetView.setPivotX(target1Dr.getCenterX());
        targetView.setPivotY(target1Dr.getCenterY());

        target2View.setPivotX(target2Dr.getCenterX());
        target2View.setPivotY(target2Dr.getCenterY());

        targetCounter = new TextView(root.getContext());
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        int centerViewId = this.centerView.getId();
        params.leftToLeft = centerViewId;
        params.rightToRight = centerViewId;
        params.topToTop = centerViewId;
        params.bottomToBottom = centerViewId;

        root.addView(targetCounter, params);
        targetCounter.setTextColor(Color.WHITE);
    }

    public void configure(boolean progressAtCenter, boolean progressAtTarget, boolean showCountAtCenter, boolean showTimerAtCenter) {
        this.progressAtCenter = progressAtCenter;
        this.progressAtTarget = progressAtTarget;
        this.showCountAtCenter = showCountAtCenter;
        this.showTimerAtCenter = showTimerAtCenter;

        target1Dr.setShowTimeCircularDrawable(progressAtTarget);
        target2Dr.setShowTimeCircularDrawable(progressAtTarget);
        // The count wins when both flags are set: 24 sp for the count, 14 sp for the timer, and
        // GONE when neither is wanted.
        if(showCountAtCenter){
            targetCounter.setVisibility(View.VISIBLE);
            targetCounter.setTextSize(24);
        } else if(showTimerAtCenter){
            targetCounter.setVisibility(View.VISIBLE);
            targetCounter.setTextSize(14);
        } else {
            targetCounter.setVisibility(View.GONE);
        }
    }

    @Override
    protected void createDrawables() {
        GameSwypeDrawableHolder holder = new GameSwypeDrawableHolder(root.getContext());
        arrowsDr[0] = new SwypeV2Arrow(holder, 0);
        arrowsDr[1] = new SwypeV2Arrow(holder, 1);
        arrowsDr[2] = new SwypeV2Arrow(holder, 2);
        arrowsDr[3] = new SwypeV2Arrow(holder, 3);

        centerDr = new SwypeV2Center(holder);

        this.target1Dr = target1Dr = new GameSwypeTarget(holder);
        this.target2Dr = new GameSwypeTarget(holder);

        // The superclass fields receive the same objects, so base drawing and positioning use the
        // game targets while this class keeps their GameSwypeTarget type.
        super.target1Dr = this.target1Dr;
        super.target2Dr = this.target2Dr;
    }

    @Override
    public void onSwypeCodeSet(ISwypeCode code, ISwypeCode actualCode, Integer startIndex) {
        super.onSwypeCodeSet(code, actualCode, startIndex);

        // Progress is never shown at the center; non-fixed-length codes show progress at the target
        // and a counter at the center, fixed-length codes show a timer at the center.
        boolean notFixedLength = !code.isFixedLengthSwype();

        configure(false, notFixedLength, notFixedLength, !notFixedLength);
    }

    @Override
    public void onDetectionStateChanged(DetectionStateChange e) {
        super.onDetectionStateChanged(e);

        // The branches are exclusive and tried in this order. A NextSwypeCodeIndex event is
        // therefore handled as such even while the state is DetectingSwypeCode. The last branch
        // runs only when a change leaves DetectingSwypeCode for a state matched by none of the
        // earlier branches.
        if(e.state.state == DetectionState.State.WaitingToStartSwypeCode) {
            // Full ring before the code starts. The timer shows the first step's duration with one
            // decimal, so 3000 ms gives 3.0 in the default locale's format.
            target1Dr.setProgress(1);
            if(showCountAtCenter) {
                targetCounter.setText(String.format(Locale.getDefault(), "%d", 0));
            } else if(showTimerAtCenter){
                if(swypeCode != null) {
                    float timeS = (float) swypeCode.getDurationForIndex(0) / 1000;
                    targetCounter.setText(String.format(Locale.getDefault(), "%.1f", timeS));
                }
            }
        }
        else if (e.event == DetectionStateChange.Event.NextSwypeCodeIndex) {
            if(showCountAtCenter) {
                // Shows the index minus one, so index 3 displays 2.
                targetCounter.setText(String.format(Locale.getDefault(), "%d", e.state.index - 1));
            }
        }
        else if (e.state.state == DetectionState.State.DetectingSwypeCode) {
            // Fraction of the current step's time still left: 1500 ms to fail of a 3000 ms step
            // gives 0.5, and the timer shows the same 1500 ms as 1.50.
            float progress = (float) e.state.timeToFailMs / swypeCode.getDurationForIndex(e.state.index);
            target1Dr.setProgress(progress);
            if(showTimerAtCenter){
                float timeS = (float)e.state.timeToFailMs/1000;
                targetCounter.setText(String.format(Locale.getDefault(), "%.2f", timeS));
            }
        }
        else if (e.oldState.state == DetectionState.State.DetectingSwypeCode) {
            if(e.state.message == 3){
                target1Dr.setProgress(0);
            }
            // Leaving detection stops the ring animation whatever the new state is.
            target1Dr.stopAnimator();
        }

        // Checked apart from the chain above, so a circle detection starts the ring animation and
        // the pulse whichever branch ran.
        if(e.event == DetectionStateChange.Event.CircleDetected) {
            target1Dr.startAnimator();
            scaleBombAnimator.start();
        }
    }

    @Override
    public void hide() {
        super.hide();
        // Same teardown as onWindowDetached, so no animation keeps running on hidden views.
        target1Dr.stopAnimator();
        target2Dr.stopAnimator();
        scaleBombAnimator.cancel();
    }

    @Override
    protected void setTarget2ToTarget() {
        super.setTarget2ToTarget();
        // After the base class step, target 2 takes over target 1's current ring progress, so both
        // show the same fill.
        target2Dr.setProgress(target1Dr.getProgress());
    }

    @Override
    protected void setTranslation(View view, float x, float y) {
        // Target views get their drawable's centre shift added to the requested position; other
        // views move exactly as asked.
        if(view == targetView) {
            super.setTranslation(view, x + target1Dr.getCenterShiftX(), y + target1Dr.getCenterShiftY());
        } else if (view == target2View) {
            super.setTranslation(view, x + target2Dr.getCenterShiftX(), y + target2Dr.getCenterShiftY());
        } else {
            super.setTranslation(view, x, y);
        }
    }

    @Override
    public void onWindowAttached() {

    }

    @Override
    public void onWindowDetached() {
        target1Dr.stopAnimator();
        target2Dr.stopAnimator();
        scaleBombAnimator.cancel();
    }

    private Animator createScaleBombAnimator() {
        // One cycle runs from 0.9 to 1.1 over 500 ms while speeding up, then back to 0.9 over 1000
        // ms while slowing down, 1.5 s in all.
        ValueAnimator scaleUp = ValueAnimator.ofFloat(0.9f, 1.1f).setDuration(500);
        scaleUp.setInterpolator(new AccelerateInterpolator(2));

        ValueAnimator scaleDown = ValueAnimator.ofFloat(1.1f, 0.9f).setDuration(1000);
        scaleDown.setInterpolator(new DecelerateInterpolator());

        // One listener drives both target views, so they always pulse at the same scale.
        ValueAnimator.AnimatorUpdateListener animatorUpdateListener = valueAnimator -> {
            float scale = (Float) valueAnimator.getAnimatedValue();
            targetView.setScaleX(scale);
            targetView.setScaleY(scale);
            target2View.setScaleX(scale);
            target2View.setScaleY(scale);
        };
        scaleUp.addUpdateListener(animatorUpdateListener);
        scaleDown.addUpdateListener(animatorUpdateListener);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(scaleUp, scaleDown);
        // The listener is attached to the whole set, which plays the two halves one after the
        // other.
        animatorSet.addListener(new RepeatAnimationListener());
        return animatorSet;
    }

}
