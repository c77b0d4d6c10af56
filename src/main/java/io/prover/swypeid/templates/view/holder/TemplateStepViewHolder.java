/*
 * Binds one template step, shown as a bubble in a list. It sets the text, pushes the bubble toward
 * one side through its margins, and tints its background by participant. CuddleTo, an IntDef,
 * limits the side argument to NONE, LEFT or RIGHT.
 */
package io.prover.swypeid.templates.view.holder;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import io.prover.common.view.TypedViewHolder;
import io.prover.swypeid.R;
import io.prover.swypeid.Settings;
import io.prover.swypeid.templates.TemplateStep;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class TemplateStepViewHolder extends TypedViewHolder {
    private final TextView stepView;
    private TemplateStep step;
    /**
     * Keeps the side passed to the last setStep() call.
     */
    @CuddleTo
    private int cuddleTo;

    public TemplateStepViewHolder(@NonNull ViewGroup root, int viewHolderType) {
        super(root, viewHolderType);
        stepView = root.findViewById(R.id.stepText);
    }

    @SuppressLint("InflateParams") // ViewGroup is incoming into RecyclerView
    public static TemplateStepViewHolder create(@NonNull ViewGroup parent, int viewHolderType) {
        final ViewGroup root = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.p_template_step, parent, false);
        return new TemplateStepViewHolder(root, viewHolderType);
    }

    public void setStep(TemplateStep step, @CuddleTo int cuddleTo) {
        this.step = step;
        this.cuddleTo = cuddleTo;

        // Default margin
        final int margin = (int) (stepView.getResources().getDisplayMetrics().density *
                16.0F /* dp */);

        // step must be non-null, because its text and participantN are read directly.
        stepView.setText(step.formattedStepText(stepView.getResources()));
        // The cast assumes the parent layout supplies margin-capable params.
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) stepView.getLayoutParams();

        // The base margin is 16dp in pixels; at density 2.0 that is 32px. RIGHT gives start 128
        // and end 32, LEFT gives start 32 and end 128, and NONE gives 32 on both sides. The
        // quadruple margin is on the side away from the chosen border.
        lp.setMarginStart(cuddleTo == CuddleTo.RIGHT ? margin * 4 : margin);
        lp.setMarginEnd(cuddleTo == CuddleTo.LEFT ? margin * 4 : margin);
        stepView.setLayoutParams(lp);

        // Tinting is skipped when the layout gives the text view no background.
        Drawable background = stepView.getBackground();
        if (null != background) {
            // A participantN of -1 clears the tint, so the background's own colors show.
            if (step.participantN == -1) {
                background.setTintList(null);
            } else {
                // The index wraps around the palette, so with 4 colors participant 5 uses index 1.
                final int colorIndex = step.participantN % Settings.TEMPLATE_ACTOR_COLORS.length;
                background.setTint(Settings.TEMPLATE_ACTOR_COLORS[colorIndex]);
            }
        }
    }

    /**
     * SOURCE retention keeps the annotation for lint checks only.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {
            CuddleTo.NONE,
            CuddleTo.LEFT, // Cuddled close to left border
            CuddleTo.RIGHT, // Cuddled close to right border
    })
    @Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE})
    public @interface CuddleTo {
        /**
         * Step view is not cuddled to any border
         */
        int NONE = 0;
        /**
         * Step is cuddled close to left border
         */
        int LEFT = 1;

        /**
         * Step is cuddled close to right border
         */
        int RIGHT = 2;
    }
}
