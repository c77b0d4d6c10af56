/*
 * Shows a translated template's participants and requirements as comma-joined text. The
 * requirements heading and list are hidden together when there are no requirements.
 */
package io.prover.swypeid.templates.view.holder;

import android.annotation.SuppressLint;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import io.prover.common.view.TypedViewHolder;
import io.prover.swypeid.R;
import io.prover.swypeid.templates.TranslatedTemplate;

public class TemplateInfoViewHolder extends TypedViewHolder {
    private final TextView participantsListView;
    private final TextView requirementsListView;
    private final TextView requirementsTitleView;
    private TranslatedTemplate template;

    public TemplateInfoViewHolder(@NonNull ViewGroup root, int viewHolderType) {
        super(root, viewHolderType);
        participantsListView = root.findViewById(R.id.participantsList);
        requirementsListView = root.findViewById(R.id.requirementsList);
        requirementsTitleView = root.findViewById(R.id.requirementsTitle);
    }

    public static TemplateInfoViewHolder create(@NonNull ViewGroup parent, int viewHolderType) {
        @SuppressLint("InflateParams") final ViewGroup root = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.p_template_info, parent, false);
        return new TemplateInfoViewHolder(root, viewHolderType);
    }

    /**
     * t and both of its lists must be non-null, since every branch reads their sizes.
     */
    public void setTemplate(final TranslatedTemplate t) {
        this.template = t;

        if (t.participants.size() > 0) {
            // The first entry seeds the builder and each later entry gets ", " in front of it, so
            // ["A","B","C"] becomes "A, B, C" with no trailing separator.
            final SpannableStringBuilder ssb = new SpannableStringBuilder(t.participants.get(0));
            for (int n = 1; n < t.participants.size(); n++) {
                ssb.append(", ");
                ssb.append(t.participants.get(n));
            }
            participantsListView.setText(ssb);
        } else {
            participantsListView.setText(R.string.none);
        }

        // Both views are shown or hidden together, and visibility is set in both branches so that
        // a rebound holder does not keep the previous state.
        if (t.requirements.size() < 1) {
            requirementsTitleView.setVisibility(View.GONE);
            requirementsListView.setVisibility(View.GONE);
        } else {
            requirementsTitleView.setVisibility(View.VISIBLE);
            requirementsListView.setVisibility(View.VISIBLE);
            final SpannableStringBuilder ssb = new SpannableStringBuilder(t.requirements.get(0));
            for (int n = 1; n < t.requirements.size(); n++) {
                ssb.append(", ");
                ssb.append(t.requirements.get(n));
            }
            requirementsListView.setText(ssb);
        }
    }
}
