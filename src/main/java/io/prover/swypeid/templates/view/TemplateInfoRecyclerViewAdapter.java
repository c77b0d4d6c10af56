/*
 * Lays out a template's detail screen as a RecyclerView list. The constructor flattens the
 * template into a fixed item list: an optional title row, an info row, then one row per step. It
 * also precomputes a side for each step row. getItemViewType picks a layout for each position, and
 * onCreateViewHolder inflates that layout id directly because view types are layout resources.
 * onBindViewHolder then gives each holder the template, or its step together with the precomputed
 * side.
 */
package io.prover.swypeid.templates.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.prover.common.view.TypedViewHolder;
import io.prover.swypeid.R;
import io.prover.swypeid.templates.TemplateStep;
import io.prover.swypeid.templates.TranslatedTemplate;
import io.prover.swypeid.templates.view.holder.TemplateInfoViewHolder;
import io.prover.swypeid.templates.view.holder.TemplateStepCameraUsageViewHolder;
import io.prover.swypeid.templates.view.holder.TemplateStepTitleViewHolder;
import io.prover.swypeid.templates.view.holder.TemplateStepViewHolder;
import io.prover.swypeid.templates.view.holder.TemplateTitleViewHolder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TemplateInfoRecyclerViewAdapter extends RecyclerView.Adapter<TypedViewHolder> {
    private final TranslatedTemplate template;
    private final boolean showTitle;
    /**
     * Immutable after construction; when showTitle is set the same template object sits at
     * positions 0 and 1, so position, not element type, tells the title row from the info row.
     */
    private final List<Object> items;
    /**
     * One entry per item position; it stays 0 for every row that is not an Action step whose
     * participant differs from the previous acting participant.
     */
    private final int[] cuddleTo;

    public TemplateInfoRecyclerViewAdapter(TranslatedTemplate template, boolean showTitle) {
        this.template = template;
        this.showTitle = showTitle;

        List<Object> items = new ArrayList<>();

        // The template is added a second time so the title row shifts every other row down by one;
        // getItemViewType checks position 0 before looking at the element type.
        if (showTitle) {
            items.add(template);
        }

        items.add(template);
        items.addAll(template.steps);
        this.items = Collections.unmodifiableList(items);
        // Must run after items is built, because the array is indexed by the same positions.
        this.cuddleTo = calculateCuddleTo();
    }

    /**
     * Walks items once, tracking the last acting participant and which side comes next. Example
     * with showTitle and steps Action by A, Action by A, Info, Action by B: positions 2 to 5 get
     * LEFT, 0, 0, RIGHT, because the second A step repeats the participant and the Info step is
     * not an Action.
     */
    private int[] calculateCuddleTo() {
        int[] cuddleTo = new int[items.size()];
        boolean left = true;
        String lastParticipant = null;
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);

            if (item instanceof TemplateStep) {
                TemplateStep step = (TemplateStep) item;

                // side alternates (1, 2, 1, ...) each time the acting participant changes
                if (step.type == TemplateStep.Type.Action && step.participant != null && !step.participant.equals(lastParticipant)) {
                    cuddleTo[i] = left ? TemplateStepViewHolder.CuddleTo.LEFT : TemplateStepViewHolder.CuddleTo.RIGHT;
                    // Only Action steps with a non-null participant update lastParticipant, so an
                    // Info step between two steps by the same participant does not cause a switch.
                    lastParticipant = step.participant;
                    left = !left;
                }
            }
        }

        return cuddleTo;
    }

    @IntDef({
            ViewType.TEMPLATE_INFO,
            ViewType.TEMPLATE_STEP,
            ViewType.TEMPLATE_STEP_CAMERA_USAGE,
            ViewType.TEMPLATE_STEP_TITLE,
            ViewType.TEMPLATE_TITLE
    })
    @Retention(RetentionPolicy.SOURCE)
    @Target({ElementType.FIELD, ElementType.LOCAL_VARIABLE, ElementType.METHOD, ElementType.PARAMETER})
    private @interface ViewType {
        // View type values are the layout resource ids themselves, which lets onCreateViewHolder
        // pass viewType straight to inflate; the annotation is source-retained and only constrains
        // lint checks.
        int TEMPLATE_INFO = R.layout.p_template_info;
        int TEMPLATE_STEP = R.layout.p_template_step;
        int TEMPLATE_STEP_CAMERA_USAGE = R.layout.p_template_step_camera_usage;
        int TEMPLATE_STEP_TITLE = R.layout.p_template_step_title;
        int TEMPLATE_TITLE = R.layout.p_template_title;
    }


    @NonNull
    @Override
    public TypedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, @ViewType int viewType) {
        // viewType is a layout id, so the inflated layout already matches the holder chosen below;
        // attachToRoot is false because RecyclerView attaches item views itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

        switch (viewType) {
            case ViewType.TEMPLATE_INFO:
                return new TemplateInfoViewHolder((ViewGroup) view, viewType);

            case ViewType.TEMPLATE_STEP:
                return new TemplateStepViewHolder((ViewGroup) view, viewType);

            case ViewType.TEMPLATE_STEP_CAMERA_USAGE:
                return new TemplateStepCameraUsageViewHolder((ViewGroup) view, viewType);

            case ViewType.TEMPLATE_STEP_TITLE:
                return new TemplateStepTitleViewHolder((ViewGroup) view, viewType);

            case ViewType.TEMPLATE_TITLE:
                return new TemplateTitleViewHolder((ViewGroup) view, viewType);

            default:
                // getItemViewType only returns the five ViewType values, so each of them needs a
                // case above.
                throw new RuntimeException("Not implemented for" + viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull TypedViewHolder holder, int position) {
        // Switches on the type the holder was created with, which matches getItemViewType for this
        // position; title and info rows both bind the adapter's template rather than the list
        // element.
        switch (holder.type) {
            case ViewType.TEMPLATE_INFO:
                ((TemplateInfoViewHolder) holder).setTemplate(template);
                break;

            case ViewType.TEMPLATE_STEP_TITLE:
                ((TemplateStepTitleViewHolder) holder).setStep((TemplateStep) items.get(position));
                break;

            case ViewType.TEMPLATE_TITLE:
                ((TemplateTitleViewHolder) holder).setTemplate(template);
                break;

            case ViewType.TEMPLATE_STEP:
                // Step rows also receive the side precomputed for this position in cuddleTo.
                TemplateStep step = (TemplateStep) items.get(position);
                ((TemplateStepViewHolder) holder).setStep(step, cuddleTo[position]);
                break;

            case ViewType.TEMPLATE_STEP_CAMERA_USAGE:
                ((TemplateStepCameraUsageViewHolder) holder).setStep((TemplateStep) items.get(position));
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public @ViewType
    int getItemViewType(int position) {
        // Position 0 must be tested first: with showTitle both positions 0 and 1 hold the
        // TranslatedTemplate, and only position 0 is the title.
        if (showTitle && position == 0) {
            return ViewType.TEMPLATE_TITLE;
        }

        Object item = items.get(position);

        if (item instanceof TranslatedTemplate) {
            return ViewType.TEMPLATE_INFO;
        }

        if (item instanceof TemplateStep) {
            TemplateStep step = (TemplateStep) item;
            // Info and CameraSelection steps get their own layouts; Action steps and any other
            // type fall through to the plain step layout.
            switch (step.type) {
                case Info:
                    return ViewType.TEMPLATE_STEP_TITLE;

                case CameraSelection:
                    return ViewType.TEMPLATE_STEP_CAMERA_USAGE;
            }
        }

        return ViewType.TEMPLATE_STEP;
    }
}
