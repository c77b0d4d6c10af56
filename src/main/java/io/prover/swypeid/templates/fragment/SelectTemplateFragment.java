/*
 * Full-screen dialog that lists saved templates and has a separate bottom panel for the most
 * recently used one. After a short delay, TemplateManager loads the templates in the background:
 * the completed list fills the adapter, and progress callbacks add templates one at a time,
 * sending the latest used one to the panel. Choosing a template from the list closes this dialog
 * and opens ViewTemplateDialogFragment for it, while choosing null pops the back stack and reports
 * null to the activity. The panel's select button reports its template to the activity directly. A
 * delete removes the template through the manager and from the adapter.
 */
package io.prover.swypeid.templates.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.prover.common.dialog.FixCloseDialogFragment;
import io.prover.common.util.ThrottleClick;
import io.prover.swypeid.R;
import io.prover.swypeid.templates.Template;
import io.prover.swypeid.templates.TemplateManager;
import io.prover.swypeid.templates.view.TemplateListRecyclerViewAdapter;
import io.prover.swypeid.templates.view.holder.TemplateInListViewHolder;

import java.util.List;

public class SelectTemplateFragment extends FixCloseDialogFragment {

    /**
     * Returns null when showFromView reports that nothing was shown, so callers must check the
     * result.
     */
    public static SelectTemplateFragment showDialog(FragmentManager fragmentManager, View sender) {
        SelectTemplateFragment fragment = new SelectTemplateFragment();
        boolean didShow = fragment.showFromView(
                fragmentManager, sender, R.style.DialogAnimation_templates, R.style.DialogAnimation_none
        );
        if (!didShow) {
            return null;
        }
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // The window is adjusted after super creates the dialog, so it fills the screen and keeps
        // the soft keyboard hidden.
        WindowManager.LayoutParams lp = d.getWindow().getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
        d.getWindow().setAttributes(lp);
        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout to use as dialog or embedded fragment
        return inflater.inflate(R.layout.fragment_select_template, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final TemplateManager templateManager = new TemplateManager(view.getContext());

        ViewGroup loRoot = (ViewGroup)view;

        final Context context = loRoot.getContext();

        // If there are templates, this will show the last used one
        ViewGroup loBottomContainer = loRoot.findViewById(R.id.bottomContainer);
        // The panel stays hidden until a template marked as latest used arrives.
        loBottomContainer.setVisibility(View.GONE);

        View loCloseButton = loRoot.findViewById(R.id.closeButton);
        loCloseButton.setOnClickListener(new ThrottleClick(v -> {
            getFragmentManager().popBackStack();
        }));

        RecyclerView lstTemplates = loRoot.findViewById(R.id.list);
        lstTemplates.setLayoutManager(new LinearLayoutManager(context));

        TemplateListRecyclerViewAdapter lstTemplatesAdapter = new TemplateListRecyclerViewAdapter(
                context,
                (sender, tpl) -> onTemplateSelected(sender, tpl)
        );

        // Deletes from storage first and then from the list.
        lstTemplatesAdapter.setDeleteTemplateCallback(tpl -> {
            templateManager.delete(tpl);
            lstTemplatesAdapter.remove(tpl);
        });

        lstTemplates.setAdapter(lstTemplatesAdapter);

        // this prevents the UI from freezing on rendering the animation when calling "showDialog".
        handler.postDelayed(() -> {

            // start loading the templates in the background
            TemplateManager.TemplatesLoaderTask loadListTast =
                    templateManager.loadTemplates().done(templates -> setTemplates(lstTemplatesAdapter, templates, loBottomContainer));
            // the progress callback is attached after a further delay
            handler.postDelayed(() -> loadListTast.progress(template -> {
                // A template marked as latest used goes to the bottom panel instead of the list;
                // any other value, including null, is passed to addTemplate.
                if (template != null && template.isLatestUsedTemplate()) {
                    setLatestTemplate(loBottomContainer, template);
                } else {
                    lstTemplatesAdapter.addTemplate(template);
                }
            }), 200);
        }, 200);

    }

    private void setTemplates(TemplateListRecyclerViewAdapter lstTemplatesAdapter, List<Template> templates, ViewGroup loBottomContainer) {
        // Unlike the progress path, this passes the whole list, including the latest used
        // template, to the adapter.
        lstTemplatesAdapter.setTemplates(templates, false);
        for (Template template : templates) {
            // Every match rebinds the panel, so if several templates are marked the last one in
            // the list is shown.
            if (template.isLatestUsedTemplate()) {
                setLatestTemplate(loBottomContainer, template);
            }
        }
    }

    /**
     * Binds the panel to a template through a new view holder on each call. The delete button is
     * turned into a disabled, non-clickable history icon, so it cannot delete the template shown
     * in the panel.
     */
    private void setLatestTemplate(ViewGroup loBottomContainer, Template template) {
        loBottomContainer.setVisibility(View.VISIBLE);

        ViewGroup loLatestTemplate = loBottomContainer.findViewById(R.id.latestUsedTemplate);
        TemplateInListViewHolder holder = new TemplateInListViewHolder(loLatestTemplate, 0, (sender, template1) -> onTemplateSelected(sender, template1));
        holder.setTemplate(template);
        holder.deleteTemplateButton.setVisibility(View.VISIBLE);
        holder.deleteTemplateButton.setEnabled(false);
        holder.deleteTemplateButton.setClickable(false);
        holder.deleteTemplateButton.setImageResource(R.drawable.ic_history);

        loBottomContainer.findViewById(R.id.selectScenarioButton).setOnClickListener(sender -> {
            Activity activity = getActivity();
            FragmentManager fragmentManager = getFragmentManager();
            // Pops the back stack and hands the template straight to the activity, without opening
            // the detail dialog.
            fragmentManager.popBackStack();
            if (activity instanceof OnTemplateSelectedListener) {
                ((OnTemplateSelectedListener)activity).onTemplateSelected(sender, template);
            }
        });
    }

    public interface DeleteTemplateCallback {
        void requestDeleteTemplate(Template template);
    }

    /**
     * A non-null template replaces this dialog with its detail dialog, which is opened only while
     * an activity is attached. A null template pops the back stack and reports null to the
     * activity if it implements OnTemplateSelectedListener.
     */
    private void onTemplateSelected(View sender, @Nullable Template selectedTemplate) {
        Activity activity = getActivity();
        if (selectedTemplate != null) {
            /*
             * Here, we show a dialog on top of the this dialog, which "links" to the main activity.
             */
            dismissNoBack();
            if (activity != null) {
                ViewTemplateDialogFragment.showDialog(getFragmentManager(), selectedTemplate, null);
            }
        } else {
            getFragmentManager().popBackStack();
            if (activity instanceof OnTemplateSelectedListener) {
                ((OnTemplateSelectedListener)activity).onTemplateSelected(sender, null);
            }
        }
    }
}
