package io.prover.swypeid.viewholder;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import io.prover.swypeid.detector.DetectionState;
import io.prover.swypeid.detector.DetectionStateChange;
import io.prover.swypeid.model.ISwypeCode;
import io.prover.swypeid.model.SwypeIdMission;
import io.prover.swypeid.model.SwypePoint;
import io.prover.swypeid.viewholder.swype.ISwypeTargetAnimator;
import io.prover.swypeid.viewholder.swype.SwypeV2Arrow;
import io.prover.swypeid.viewholder.swype.SwypeV2Center;
import io.prover.swypeid.viewholder.swype.SwypeV2DrawableHolder;
import io.prover.swypeid.viewholder.swype.SwypeV2Target;

import java.util.Locale;

/**
 * The swype code over the camera preview: a center where the code starts, the target the phone
 * moves to next, the one after it (target2) and four arrows lighting up towards the target. The
 * arrows show once the detector has found the user's circle; each step reached moves the targets
 * on; a missed code turns red and starts over at the next circle; a followed code fills and goes.
 * Positions are offsets from the middle of root, one grid step being a quarter of its smaller
 * side.
 */
public class SwypeViewHolderV2 implements ISwypeViewHolder {
    private static final int ARROW_STEP_MS = 150;

    protected final ViewGroup root;
    protected final ImageView targetView;
    protected final ImageView target2View;
    protected final ImageView centerView;
    private final ImageView[] arrowViews = new ImageView[4];
    private final TextView defectView;
    private final Handler handler = new Handler(Looper.getMainLooper());

    protected final SwypeV2Arrow[] arrowsDr = new SwypeV2Arrow[4];
    protected SwypeV2Center centerDr;
    protected ISwypeTargetAnimator target1Dr;
    protected ISwypeTargetAnimator target2Dr;

    protected ISwypeCode swypeCode;
    private int startIndex;
    /** Steps reached so far. */
    private int reached;
    private boolean failed;

    public SwypeViewHolderV2(ViewGroup root, SwypeIdMission mission) {
        this.root = root;
        createDrawables();

        centerView = addImageView(centerDr.getDrawable());
        for (int i = 0; i < arrowViews.length; i++) {
            arrowViews[i] = addImageView(arrowsDr[i].getDrawable());
        }
        target2View = addImageView(target2Dr.getDrawable());
        targetView = addImageView(target1Dr.getDrawable());

        defectView = new TextView(root.getContext());
        defectView.setTextColor(Color.WHITE);
        defectView.setBackgroundColor(0x80000000);
        defectView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        defectView.setVisibility(View.GONE);
        root.addView(defectView, layoutParams(false));

        mission.detector.swypeCodeSet.add(this::onSwypeCodeSet);
        mission.detector.detectionState.add(this::onDetectionStateChanged);
        mission.swypeInterfaceVisibilityChangeListener.add(visible -> {
            if (!visible) {
                // after the fill animation of a followed code
                handler.postDelayed(this::hide, 1000);
            }
        });
    }

    protected void createDrawables() {
        SwypeV2DrawableHolder holder = new SwypeV2DrawableHolder(root.getContext());
        for (int i = 0; i < arrowsDr.length; i++) {
            arrowsDr[i] = new SwypeV2Arrow(holder, i);
        }
        centerDr = new SwypeV2Center(holder);
        target1Dr = new SwypeV2Target(holder);
        target2Dr = new SwypeV2Target(holder);
    }

    private ViewGroup.LayoutParams layoutParams(boolean centered) {
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        if (centered) {
            params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        } else {
            params.topMargin = (int) (64 * root.getResources().getDisplayMetrics().density);
        }
        return params;
    }

    private ImageView addImageView(android.graphics.drawable.Drawable drawable) {
        ImageView view = new ImageView(root.getContext());
        view.setId(View.generateViewId());
        view.setImageDrawable(drawable);
        view.setVisibility(View.GONE);
        root.addView(view, layoutParams(true));
        return view;
    }

    public void onSwypeCodeSet(ISwypeCode code, ISwypeCode actualCode, Integer startIndex) {
        handler.removeCallbacksAndMessages(null);
        swypeCode = code;
        this.startIndex = startIndex == null ? 0 : startIndex;
        startOver();
    }

    /**
     * Center and first target appear; the arrows wait for the circle.
     */
    private void startOver() {
        failed = false;
        reached = startIndex;
        centerView.setVisibility(View.VISIBLE);
        centerView.setImageDrawable(centerDr.getDrawable());
        setTranslation(centerView, 0, 0);
        centerDr.appearAnimator().start();
        for (ImageView arrow : arrowViews) {
            arrow.setVisibility(View.GONE);
        }
        target2View.setVisibility(View.GONE);
        placeTarget(targetView, target1Dr, reached + 1);
    }

    public void onDetectionStateChanged(DetectionStateChange e) {
        if (defectView.getVisibility() == View.VISIBLE) {
            DetectionState s = e.state;
            defectView.setText(String.format(Locale.US, "%s #%d msg %d, %d ms\nS/N %.1f lum %.2f con %.2f",
                    s.state, s.index, s.message, s.timeToFailMs, s.noise == 0 ? 0 : s.peakValue / s.noise, s.luminance, s.contrast));
        }
        if (swypeCode == null) {
            return;
        }
        switch (e.event) {
            case CircleDetected:
                if (failed) {
                    startOver();
                }
                showArrows();
                placeTarget(target2View, target2Dr, reached + 2);
                break;
            case NextSwypeCodeIndex:
                int done = Math.max(startIndex, e.state.index - 1);
                if (done > reached) {
                    reached = done;
                    setTarget2ToTarget();
                    placeTarget(target2View, target2Dr, reached + 2);
                    showArrows();
                }
                break;
            case FailedSwypeCode:
                failed = true;
                centerDr.failAnimator().start();
                target1Dr.failAnimator().start();
                target2Dr.failAnimator().start();
                for (SwypeV2Arrow arrow : arrowsDr) {
                    arrow.failAnimator().start();
                }
                break;
            case CompletedSwypeCode:
                targetView.setImageDrawable(target1Dr.animateFillDisappear());
                centerView.setImageDrawable(centerDr.animateDisappear());
                target2View.setVisibility(View.GONE);
                for (SwypeV2Arrow arrow : arrowsDr) {
                    arrow.animatorDisappear().start();
                }
                break;
        }
    }

    /**
     * The target of step number (1 based) appears there; past the code's end it stays hidden.
     */
    private void placeTarget(ImageView view, ISwypeTargetAnimator drawable, int step) {
        if (step > swypeCode.length()) {
            view.setVisibility(View.GONE);
            return;
        }
        SwypePoint point = pointAfter(step);
        float grid = gridStep();
        view.setImageDrawable(drawable.animateAppear());
        setTranslation(view, point.x * grid, point.y * grid);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Four arrows from the point reached towards the next target, lighting up one after another.
     */
    private void showArrows() {
        if (reached >= swypeCode.length()) {
            return;
        }
        SwypePoint from = pointAfter(reached);
        SwypePoint to = pointAfter(reached + 1);
        float grid = gridStep();
        float angle = (float) Math.toDegrees(Math.atan2(to.y - from.y, to.x - from.x));
        for (int i = 0; i < arrowViews.length; i++) {
            float part = (i + 1) / (float) (arrowViews.length + 1);
            ImageView arrow = arrowViews[i];
            arrow.setRotation(angle);
            setTranslation(arrow, (from.x + (to.x - from.x) * part) * grid, (from.y + (to.y - from.y) * part) * grid);
            arrow.setVisibility(View.VISIBLE);
            arrowsDr[i].animatorAppear(ARROW_STEP_MS);
            arrow.setImageDrawable(arrowsDr[i].getDrawable());
        }
    }

    private SwypePoint pointAfter(int steps) {
        SwypePoint point = new SwypePoint(0, 0);
        for (int i = 0; i < steps && i < swypeCode.length(); i++) {
            point = point.next(swypeCode.getDirectionAtIndex(i));
        }
        return point;
    }

    private float gridStep() {
        int side = Math.min(root.getWidth(), root.getHeight());
        if (side == 0) {
            side = Math.min(root.getResources().getDisplayMetrics().widthPixels, root.getResources().getDisplayMetrics().heightPixels);
        }
        return side / 4f;
    }

    /**
     * The first target takes the place (and look) of the second, which is then free for the step
     * after.
     */
    protected void setTarget2ToTarget() {
        setTranslation(targetView, target2View.getTranslationX(), target2View.getTranslationY());
        targetView.setImageDrawable(target1Dr.animateAppear());
        targetView.setVisibility(View.VISIBLE);
        target2View.setVisibility(View.GONE);
    }

    protected void setTranslation(View view, float x, float y) {
        view.setTranslationX(x);
        view.setTranslationY(y);
    }

    @Override
    public void hide() {
        handler.removeCallbacksAndMessages(null);
        swypeCode = null;
        centerView.setVisibility(View.GONE);
        targetView.setVisibility(View.GONE);
        target2View.setVisibility(View.GONE);
        for (ImageView arrow : arrowViews) {
            arrow.setVisibility(View.GONE);
        }
    }

    /**
     * The detector's raw readings over the preview, for checking detection.
     */
    @Override
    public void toggleDefectView() {
        defectView.setVisibility(defectView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        defectView.bringToFront();
    }
}
