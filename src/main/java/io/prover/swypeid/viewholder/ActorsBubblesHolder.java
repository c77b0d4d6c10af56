/*
 * Shows one bubble per participant of a translated template in an optional bubble navigation view
 * and highlights the bubble for the current step's participant. `updateBubbles` rebuilds and
 * restyles the bubbles whenever the template changes, and `setStep` only moves the highlight. The
 * view's vertical offset is driven through an inertia animator that pushes each animated value
 * into a view shifter. When the view passed in is null, every public method returns without doing
 * anything.
 */
package io.prover.swypeid.viewholder;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import io.prover.common.util.IViewShifter;
import io.prover.common.util.ViewShifter;
import io.prover.swypeid.R;
import io.prover.swypeid.Settings;
import io.prover.swypeid.templates.TemplateStep;
import io.prover.swypeid.templates.TranslatedTemplate;
import io.prover.swypeid.templates.bubble.BubbleNavigationLinearView;
import io.prover.swypeid.templates.bubble.BubbleToggleItem;
import io.prover.swypeid.templates.bubble.BubbleToggleView;

import java.util.List;

public class ActorsBubblesHolder {
    /**
     * Null when the layout has no bubble bar; each public method checks this first.
     */
    private final BubbleNavigationLinearView bubblesView;
    private final InertiaAnimate bubbleTranslateYAnimator;

    public ActorsBubblesHolder(@Nullable BubbleNavigationLinearView bubblesView) {
        this.bubblesView = bubblesView;

        if (this.bubblesView != null) {
            IViewShifter bubbleShifter = ViewShifter.viewShifterFor(bubblesView);
            bubblesView.setVisibility(View.GONE);
            bubblesView.setItemsClickable(false);

            // Each value produced by the animator becomes a vertical shift of the view, truncated
            // to whole pixels, with no horizontal shift.
            bubbleTranslateYAnimator = new InertiaAnimate(
                    (y) -> bubbleShifter.setViewShift(0, 0, (int)(y))
            );
            bubbleTranslateYAnimator.setDuration(400);
        } else {
            bubbleTranslateYAnimator = null;
        }
    }

    /**
     * A null step or a negative `participantN` means no participant is acting, so the highlight is
     * cleared instead of pointing at an index.
     */
    public void setStep(@Nullable TemplateStep step) {
        if (bubblesView == null) {
            return;
        }

        if (step == null || step.participantN < 0) {
            bubblesView.deactivateCurrent();
        } else {
            bubblesView.setCurrentActiveItem(step.participantN);
        }
    }

    public void setVisible(boolean visible) {
        if (bubblesView != null) {
            bubblesView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Brings the child count to the participant count, restyles every child and then selects the
     * active one. For example, 5 leftover children and 3 names: the first loop removes indexes 4
     * and 3, and the second loop does not run.
     */
    public void updateBubbles(TranslatedTemplate template, TemplateStep currentStep) {
        if (bubblesView == null) {
            return;
        }

        int currentActiveParticipantN = currentStep == null ? -1 : currentStep.participantN;
        List<String> participantNames = template.participants;

        // Remove extra item views if there are some left from other template
        for (int i = bubblesView.getChildCount() - 1; i >= participantNames.size(); --i) {
            bubblesView.removeViewAt(i);
        }

        // Add new items if needed
        for (int i = bubblesView.getChildCount(); i < participantNames.size(); ++i) {
            BubbleToggleView toggleView = new BubbleToggleView(bubblesView.getContext());
            bubblesView.addView(toggleView);
            toggleView.getBubbleToggleItem().showShapeAlways = true;
            // The initial state only matters for newly created views; existing views get their
            // selection from the `setCurrentActiveItem` call at the end.
            toggleView.setInitialState(i == currentActiveParticipantN);
        }

        Resources resources = bubblesView.getResources();
        // Two density-independent pixels; at density 3.0 this gives 6 px, which is used both for
        // padding and for the start margin.
        int padding = (int)(2 * resources.getDisplayMetrics().density);

        // Update all items
        for (int i = 0; i < bubblesView.getChildCount(); ++i) {
            BubbleToggleView bubbleToggleView = bubblesView.getToggleViewAt(i);
            // Children that `getToggleViewAt` cannot return as toggle views are left unstyled.
            if (bubbleToggleView == null) {
                continue;
            }

            bubbleToggleView.setPadding(padding, padding, padding, padding);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)bubbleToggleView.getLayoutParams();
            layoutParams.setMarginStart(padding);

            BubbleToggleItem toggleItem = bubbleToggleView.getBubbleToggleItem();
            toggleItem.textAllCaps = true;
            toggleItem.title = participantNames.get(i);
            // Colours repeat when there are more participants than colours: with 4 colours,
            // participant 5 uses colour index 1.
            toggleItem.shapeColor = Settings.TEMPLATE_ACTOR_COLORS[i % Settings.TEMPLATE_ACTOR_COLORS.length];
            toggleItem.shape = resources.getDrawable(R.drawable.bg_template_actor);
            toggleItem.colorActive = Color.WHITE;
            toggleItem.colorInactive = Color.WHITE;
            toggleItem.showShapeAlways = true;
            toggleItem.iconWidth = 0;

            bubbleToggleView.setBubbleToggleItem(toggleItem);
        }

        // Select active participant
        bubblesView.setCurrentActiveItem(currentActiveParticipantN);
    }

    /**
     * Does nothing when there is no bubble view, because no animator was created in that case.
     */
    public void animateSetTranslateY(float target) {
        if (bubbleTranslateYAnimator != null) {
            bubbleTranslateYAnimator.setTarget(target);
        }
    }
}
