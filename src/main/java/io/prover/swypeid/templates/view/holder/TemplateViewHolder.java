/*
 * Turns a RecyclerView into a template detail view by giving it a linear layout manager and an
 * adapter built from the template's translation for the current locale.
 */
package io.prover.swypeid.templates.view.holder;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.prover.swypeid.templates.Template;
import io.prover.swypeid.templates.TranslatedTemplate;
import io.prover.swypeid.templates.view.TemplateInfoRecyclerViewAdapter;

public class TemplateViewHolder {
    private final RecyclerView root;
    private Template template;

    public TemplateViewHolder(@NonNull RecyclerView root) {
        this.root = root;
        root.setLayoutManager(new LinearLayoutManager(root.getContext()));
    }

    public void setTemplate(Template template, boolean isLoading) {
        final TranslatedTemplate t = template.templateForCurrentLocale(root.getResources());

        // When there is no translation, the adapter already set, if any, stays in place; otherwise
        // a new adapter replaces it on every call.
        if (t != null) {
            root.setAdapter(new TemplateInfoRecyclerViewAdapter(t, isLoading));
        }
    }
}
