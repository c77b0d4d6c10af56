/*
 * Inflates a full-page step view, adds it to the parent at once and binds a step's text into it.
 * Unlike the list holders, it attaches the view itself.
 */
package io.prover.swypeid.templates.view.holder;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import io.prover.swypeid.R;
import io.prover.swypeid.templates.TemplateStep;

public class TemplateStepPageHolder {
    public final ViewGroup root;
    private final TextView stepTextView;
    private final View bgHolder;

    public TemplateStepPageHolder(@NonNull ViewGroup root) {
        this.root = root;
        this.stepTextView = root.findViewById(R.id.stepText);
        this.bgHolder = root.findViewById(R.id.bgHolder);
    }

    public static TemplateStepPageHolder inflate(@NonNull ViewGroup parent) {
        final ViewGroup root = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.p_template_step_page, parent, false);
        // -1 is MATCH_PARENT, so the page fills the parent both ways.
        parent.addView(root, new ViewGroup.LayoutParams(-1, -1));
        return new TemplateStepPageHolder(root);
    }

    private TemplateStep step;

    /**
     * A null step makes the background transparent and leaves the existing text in place; a
     * non-null step sets the text and leaves the background unchanged.
     */
    public void setStep(TemplateStep step) {
        this.step = step;
        if (step != null) {
            stepTextView.setText(step.formattedStepText(root.getResources()));
        } else {
            bgHolder.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Reports the height of the root's first child, which is 0 until layout has run.
     */
    public int getViewHeight() {
        return root.getChildAt(0).getHeight();
    }
}
