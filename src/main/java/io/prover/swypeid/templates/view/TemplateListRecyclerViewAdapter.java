/*
 * Builds the template picker as a flat list of mixed objects: Integer entries are fixed rows whose
 * value is their layout id, String entries are group labels, and Template entries are selectable
 * templates. Templates are appended through addTemplateInternal, which inserts a group label
 * before the first template of each kind and keeps an Integer loading row at the end. setTemplates
 * rebuilds the whole list and then drops that loading row. View types and stable ids are both
 * derived from the element's class, and template rows are bound with the selection listener and
 * the delete callback.
 */
package io.prover.swypeid.templates.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.prover.common.view.TypedViewHolder;
import io.prover.swypeid.R;
import io.prover.swypeid.templates.Template;
import io.prover.swypeid.templates.fragment.OnTemplateSelectedListener;
import io.prover.swypeid.templates.fragment.SelectTemplateFragment;
import io.prover.swypeid.templates.view.holder.TemplateInListViewHolder;

import java.util.ArrayList;
import java.util.List;

public class TemplateListRecyclerViewAdapter extends RecyclerView.Adapter<TypedViewHolder> {
    private final Context context;
    /**
     * Mixed element list; each element class maps to a row kind in getItemViewType.
     */
    private final ArrayList<Object> items;
    private final OnTemplateSelectedListener listener;
    /**
     * These three flags record which group labels are already in items; setTemplates clears them
     * before rebuilding.
     */
    private boolean builtinTemplatesLabelAdded;
    private boolean userTemplatesLabelAdded;
    private boolean latestLabelAdded;
    private SelectTemplateFragment.DeleteTemplateCallback deleteTemplateCallback;

    public TemplateListRecyclerViewAdapter(Context context, OnTemplateSelectedListener listener) {
        super();
        // The context is only used to resolve label strings in add, so the application context is
        // kept instead of the one passed in.
        this.context = context.getApplicationContext();
        items = new ArrayList<>();
        this.listener = listener;

        items.add(R.layout.p_templates_explanation);
        // Integer placeholder with the template row layout; onBindViewHolder binds it with a null
        // template.
        items.add(R.layout.p_template_in_list);
        // Trailing loading row; add overwrites it with the next entry and appends a fresh one, so
        // it stays last.
        items.add(R.layout.p_loading);

        // Stable ids require getItemId to return the same id for an element wherever it moves.
        setHasStableIds(true);
    }

    public void addTemplate(Template template) {
        addTemplateInternal(template);
        // Adding can insert a label as well as the template, so the whole list is refreshed rather
        // than a single inserted position.
        notifyDataSetChanged();
    }

    private void addTemplateInternal(Template template) {
        // A label appears only before the first template of its kind; later templates of that kind
        // are appended where they arrive, so grouping follows the order templates are passed in.
        if (template.isLatestUsedTemplate()) {
            if (template.isAssets) { // builtin template
                add(template, !latestLabelAdded ? R.string.latestUsedTemplate : 0);
                latestLabelAdded = true;
            } else {  // user
                // A latest-used user template is always preceded by the user templates label, and
                // the flag then stops later user templates from adding that label again.
                add(template, R.string.userTemplates);
                latestLabelAdded = true;
                userTemplatesLabelAdded = true;
            }
        } else if (template.isAssets) {
            add(template, !builtinTemplatesLabelAdded ? R.string.builtinTemplates : 0);
            builtinTemplatesLabelAdded = true;
        } else {
            add(template, !userTemplatesLabelAdded ? R.string.userTemplates : 0);
            userTemplatesLabelAdded = true;
        }
    }

    /**
     * withLabel is a string resource id, with 0 meaning no label. Example: from [explanation,
     * template row, loading], adding a builtin template with its label gives [explanation,
     * template row, label, template, loading]; a second builtin one with 0 gives [explanation,
     * template row, label, template, template, loading].
     */
    private void add(Template template, int withLabel) {
        if (withLabel == 0) {
            // Replaces the last element, which this method expects to be the loading row.
            items.set(items.size() - 1, template);
            items.add(R.layout.p_loading);
        } else {
            String label = context.getString(withLabel);
            items.set(items.size() - 1, label);
            items.add(template);
            items.add(R.layout.p_loading);
        }
    }

    @NonNull
    @Override
    public TypedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case R.layout.p_template_in_list:
                // Only template rows need the selection listener; the spacer and all Integer
                // layouts are inflated plainly.
                return TemplateInListViewHolder.create(parent, viewType,  listener);

            case R.layout.p_template_list_spacer:
                return TypedViewHolder.inflate(parent, viewType);

            default:
                return TypedViewHolder.inflate(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull TypedViewHolder holder, int position) {
        switch (holder.type) {
            case R.layout.p_template_in_list:
                Object item = items.get(position);
                // The Integer placeholder row shares this view type, so its holder gets a null
                // template.
                Template template = item instanceof Template ? (Template) item : null;
                ((TemplateInListViewHolder) holder)
                        .deleteTemplate(deleteTemplateCallback)
                        .setTemplate(template);
                break;

            case R.layout.p_template_list_spacer:
                ((TextView) holder.itemView).setText((String) items.get(position));
                break;

            case R.layout.p_loading:
                holder.itemView.invalidate();
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Stable ids are on. A template keeps its templateId hash wherever it moves, and labels use
     * the hash of their text. Integer placeholder rows use their layout id.
     */
    @Override
    public long getItemId(int position) {
        Object item = items.get(position);

        if (item == null) {
            return position == 0 ? 0 : 1;
        }

        if (item instanceof Template) {
            return ((Template) item).templateId.hashCode();
        }

        if (item instanceof String) {
            return item.hashCode();
        }

        return item instanceof Integer ? (Integer) item : -1;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item == null) {
            return R.layout.p_loading;
        }

        if (item instanceof Template) {
            return R.layout.p_template_in_list;
        }

        if (item instanceof String) {
            return R.layout.p_template_list_spacer;
        }

        if (item instanceof Integer) {
            // An Integer element is its own layout id, so the explanation, placeholder and loading
            // rows each inflate the layout they were stored as.
            return (Integer) item;
        }

        return R.layout.p_loading;
    }

    public void setTemplates(List<Template> templates, boolean includingLastUsed) {
        builtinTemplatesLabelAdded = false;
        userTemplatesLabelAdded = false;
        latestLabelAdded = false;

        boolean notIncludingLastUsed = !includingLastUsed;
        items.clear();
        items.add(R.layout.p_templates_explanation);
        items.add(R.layout.p_template_in_list);
        items.add(R.layout.p_loading);

        for (Template template : templates) {
            // When includingLastUsed is false, latest-used templates are skipped, so none of the
            // labels they would trigger are added on their account.
            if (notIncludingLastUsed && template.isLatestUsedTemplate()) {
                continue;
            }

            addTemplateInternal(template);
        }

        // Every path above leaves the Integer loading row last, so this removes it once the full
        // set has been added.
        if (items.get(items.size() - 1) instanceof Integer) {
            items.remove(items.size() - 1);
        }
        notifyDataSetChanged();
    }

    public void setDeleteTemplateCallback(SelectTemplateFragment.DeleteTemplateCallback deleteTemplateCallback) {
        this.deleteTemplateCallback = deleteTemplateCallback;
    }

    public void remove(Template template) {
        // The index is taken before removal so notifyItemRemoved points at the row that
        // disappeared; a group label stays in place even if its last template is removed.
        int index = items.indexOf(template);
        items.remove(template);

        if (index >= 0) {
            notifyItemRemoved(index);
        } else {
            // Reached when the template was not in the list, so nothing was removed, but the whole
            // list is still refreshed.
            notifyDataSetChanged();
        }
    }
}
