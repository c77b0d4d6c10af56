/*
 * Shows a translated template's title and optional icon as a list header. The icon is drawn as an
 * SVG when its drawable wraps one, as a plain drawable otherwise, and is hidden when there is
 * none.
 */
package io.prover.swypeid.templates.view.holder;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.caverock.androidsvg.SVGImageView;

import io.prover.common.view.TypedViewHolder;
import io.prover.swypeid.R;
import io.prover.swypeid.templates.TranslatedTemplate;
import io.prover.swypeid.util.SvgDrawable;

public class TemplateTitleViewHolder extends TypedViewHolder {
    private TranslatedTemplate template;
    private final TextView templateTitleView;
    private final SVGImageView iconView;

    public TemplateTitleViewHolder(@NonNull ViewGroup root, int viewHolderType) {
        super(root, viewHolderType);
        templateTitleView = root.findViewById(R.id.title);
        iconView = root.findViewById(R.id.icon);
    }

    public static TemplateTitleViewHolder create(@NonNull ViewGroup parent, int viewHolderType) {
        @SuppressLint("InflateParams") final ViewGroup root = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.p_template_title, parent, false);
        return new TemplateTitleViewHolder(root, viewHolderType);
    }

    /**
     * t must be non-null, since its title is read right away.
     */
    public void setTemplate(final TranslatedTemplate t) {
        this.template = t;
        templateTitleView.setText(t.title);
        // Visibility is reset first, because a rebound holder may have hidden the icon for a
        // template that had no icon.
        iconView.setVisibility(View.VISIBLE);
        final Drawable drawable = t.icon;
        // The instanceof check comes first because it is false for null; that lets the null case
        // fall through to the last branch.
        if (drawable instanceof SvgDrawable) {
            iconView.setSVG(((SvgDrawable) drawable).getSvg());
        } else if (null != drawable) {
            iconView.setImageDrawable(drawable);
        } else {
            iconView.setVisibility(View.GONE);
        }
    }
}
