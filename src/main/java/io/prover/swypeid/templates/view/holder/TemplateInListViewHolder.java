/*
 * Binds one row of a template selection list: an icon, a translated title and a delete button.
 * Clicking the row passes the currently bound template to the listener. Clicking delete opens a
 * confirmation dialog, and confirming hands the template to the callback installed through
 * deleteTemplate(). Bind a template with setTemplate() before the row is clicked; until then the
 * listener receives null. Install the callback before the dialog is confirmed, or confirming does
 * nothing.
 */
package io.prover.swypeid.templates.view.holder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.caverock.androidsvg.SVGImageView;

import io.prover.common.util.ThrottleClick;
import io.prover.common.view.TypedViewHolder;
import io.prover.swypeid.R;
import io.prover.swypeid.templates.Template;
import io.prover.swypeid.templates.TranslatedTemplate;
import io.prover.swypeid.templates.fragment.OnTemplateSelectedListener;
import io.prover.swypeid.templates.fragment.SelectTemplateFragment;
import io.prover.swypeid.util.SvgDrawable;

public class TemplateInListViewHolder extends TypedViewHolder {
    private final OnTemplateSelectedListener listener;
    private final SVGImageView iconView;
    private final TextView titleView;
    /**
     * Shown only for bound templates whose isAssets flag is false; setTemplate() hides it
     * otherwise.
     */
    public final ImageButton deleteTemplateButton;
    private Template template;
    /**
     * Stays null until deleteTemplate() is called; while it is null, confirming the dialog has no
     * effect.
     */
    private SelectTemplateFragment.DeleteTemplateCallback deleteTemplateCallback;

    public TemplateInListViewHolder(@NonNull ViewGroup root, int viewHolderType, final OnTemplateSelectedListener listener) {
        super(root, viewHolderType);
        this.listener = listener;

        iconView = root.findViewById(R.id.iconView);
        titleView = root.findViewById(R.id.titleView);
        deleteTemplateButton = root.findViewById(R.id.deleteTemplateButton);

        // The template field is read when the click happens, so the listener gets the latest
        // binding, which is null for the "none" row.
        root.setOnClickListener(new ThrottleClick((v) -> {
            listener.onTemplateSelected(root, template);
        }));

        deleteTemplateButton.setOnClickListener(new ThrottleClick(this::deleteTemplateOnClick));
    }

    public static TemplateInListViewHolder create(@NonNull ViewGroup parent, int viewHolderType, final OnTemplateSelectedListener listener) {
        // Passing parent with attachToRoot false gives the row its layout params without adding it
        // to parent, so the caller can attach it later.
        @SuppressLint("InflateParams") final ViewGroup root = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.p_template_in_list, parent, false);
        return new TemplateInListViewHolder(root, viewHolderType, listener);
    }

    private void deleteTemplateOnClick(View v) {
        new AlertDialog.Builder(v.getContext())
                .setTitle(R.string.deleteTemplateTitle)
                .setMessage(R.string.deteleTemplateMessage)

                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    // Both fields are read when the user confirms, not when the dialog opens, so
                    // the template deleted is whichever one is bound at that moment.
                    if (deleteTemplateCallback != null && template != null) {
                        deleteTemplateCallback.requestDeleteTemplate(template);
                    }
                })

                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    // do nothing
                })

                .show();
    }

    public void setTemplate(@Nullable final Template t) {
        // Rebinding the same non-null instance skips all view updates, while null always reapplies
        // the placeholder.
        if (null == t || this.template != t) {
            this.template = t;
            if (null != t) {
                final Drawable drawable = t.getDrawable();
                // SVG-backed icons go to the SVGImageView as an SVG; any other drawable is set
                // directly.
                if (drawable instanceof SvgDrawable) {
                    iconView.setSVG(((SvgDrawable) drawable).getSvg());
                } else {
                    iconView.setImageDrawable(t.getDrawable());
                }
                final TranslatedTemplate translation = t.templateForCurrentLocale(titleView.getResources());
                titleView.setText(translation.title);
                // Visibility is set both ways because a holder can be rebound from a template that
                // had the button to one that does not.
                deleteTemplateButton.setVisibility(t.isAssets ? View.GONE : View.VISIBLE);
            } else {
                // A null template is shown as a "none" choice, with a close icon, the none text
                // and no delete button.
                iconView.setImageDrawable(iconView.getResources().getDrawable(R.drawable.ic_close));
                titleView.setText(R.string.none);
                deleteTemplateButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns this so the call can be chained onto create().
     */
    public TemplateInListViewHolder deleteTemplate(SelectTemplateFragment.DeleteTemplateCallback deleteTemplateCallback) {
        this.deleteTemplateCallback = deleteTemplateCallback;
        return this;
    }
}
