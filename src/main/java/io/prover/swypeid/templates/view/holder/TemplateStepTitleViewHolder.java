/*
 * Binds a template step, shown in the title layout, to its text view using the step's formatted
 * text.
 */
package io.prover.swypeid.templates.view.holder;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import io.prover.common.view.TypedViewHolder;
import io.prover.swypeid.R;
import io.prover.swypeid.templates.TemplateStep;

public class TemplateStepTitleViewHolder extends TypedViewHolder {
    private final TextView stepView;
    private TemplateStep step;


    public TemplateStepTitleViewHolder(@NonNull ViewGroup root, int viewHolderType) {
        super(root, viewHolderType);
        stepView = root.findViewById(R.id.stepText);
    }

    @SuppressLint("InflateParams") // ViewGroup is incoming into RecyclerView
    public static TemplateStepTitleViewHolder create(@NonNull ViewGroup parent, int viewHolderType) {
        final ViewGroup root = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.p_template_step_title, parent, false);
        return new TemplateStepTitleViewHolder(root, viewHolderType);
    }

    /**
     * step must be non-null, because formattedStepText() is called on it directly.
     */
    public void setStep(TemplateStep step) {
        this.step = step;
        stepView.setText(step.formattedStepText(stepView.getResources()));
    }
}
