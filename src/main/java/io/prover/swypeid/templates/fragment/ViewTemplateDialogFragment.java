/*
 * Dialog that shows the details of one template, identified by its id. showDialog stores only the
 * id in the arguments, onCreate reads it back, and onCreateView starts a TemplateLoader whose
 * callback sets the title and fills the list from the translation for the current locale.
 * Confirming pops this dialog, plus the entry below it when there is one, and passes the loaded
 * template to the activity. The activity is held as a listener only between onAttach and onDetach.
 */
package io.prover.swypeid.templates.fragment;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.prover.common.dialog.FixCloseDialogFragment;
import io.prover.common.util.ThrottleClick;
import io.prover.swypeid.R;
import io.prover.swypeid.templates.Template;
import io.prover.swypeid.templates.TemplateLoader;
import io.prover.swypeid.templates.TranslatedTemplate;
import io.prover.swypeid.templates.view.TemplateInfoRecyclerViewAdapter;

public class ViewTemplateDialogFragment extends FixCloseDialogFragment {
    private static final String ARG_TEMPLATE = "template";
    private OnTemplateSelectedListener onTemplateSelectedCallback;
    /**
     * Stays null until the loader callback runs, and confirming does nothing before then.
     */
    private Template template;

    /**
     * Null when no arguments were set, and it is passed to TemplateLoader as it is.
     */
    private String templateId;

    public static ViewTemplateDialogFragment showDialog(FragmentManager fragmentManager, Template template, View sender) {
        ViewTemplateDialogFragment fragment = new ViewTemplateDialogFragment();
        Bundle args = new Bundle();
        // Only the id is stored, so the arguments hold a plain string and the template is loaded
        // again in onCreateView.
        args.putString(ARG_TEMPLATE, template.templateId);
        fragment.setArguments(args);
        boolean didShow = fragment.showFromView(
                fragmentManager, sender, R.style.DialogAnimation_templates, R.style.DialogAnimation_none
        );
        // Returns null when the dialog was not shown, so callers must check the result.
        if (!didShow) {
            return null;
        }
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            templateId = args.getString(ARG_TEMPLATE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setFullHeightDialog();
        // Inflate the layout for this fragment
        ViewGroup loRoot = (ViewGroup) inflater.inflate(R.layout.fragment_dlg_view_template, container, false);
        RecyclerView list = loRoot.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        View loCloseButton = loRoot.findViewById(R.id.closeButton);
        loCloseButton.setOnClickListener(new ThrottleClick(v -> {
            getFragmentManager().popBackStack();
        }));
        View loSelectTemplate = loRoot.findViewById(R.id.selectScenarioButton);
        loSelectTemplate.setOnClickListener(new ThrottleClick(v -> {
            onTemplateConfirmed(v);
        }));

        // Loading runs through TemplateLoader; the view is filled only when its callback delivers
        // the template.
        new TemplateLoader(loRoot.getContext(), templateId, t -> {
            onTemplateLoaded(t, loRoot);
        }).execute();

        return loRoot;
    }

    private void onTemplateLoaded(Template template, ViewGroup loRoot) {
        TextView txtTitle = loRoot.findViewById(R.id.titleView);
        RecyclerView list = loRoot.findViewById(R.id.list);

        this.template = template;
        // The title and the list both come from the translation picked for the current resources.
        TranslatedTemplate tpl = template.templateForCurrentLocale(loRoot.getResources());
        txtTitle.setText(tpl.title);

        TemplateInfoRecyclerViewAdapter adapter = new TemplateInfoRecyclerViewAdapter(tpl, false);
        list.setAdapter(adapter);
    }

    private void onTemplateConfirmed(View sender) {
        // Requires both a listener activity and a loaded template; otherwise the click is ignored.
        if (onTemplateSelectedCallback != null && template != null) {
            FragmentManager fm = getFragmentManager();
            // With two or more entries, this pops back to and including the second entry from the
            // top. For example, with 3 entries it pops index 1 and everything above it, leaving 1.
            // With fewer entries, only the top is popped.
            if (fm.getBackStackEntryCount() >= 2)
                fm.popBackStack(fm.getBackStackEntryAt(fm.getBackStackEntryCount()-2).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            else
                fm.popBackStack();
            // popBackStack is asynchronous, so the listener is called before the pop has actually
            // taken place.
            onTemplateSelectedCallback.onTemplateSelected(sender, template);
        }
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // An activity that does not implement the listener leaves the callback null, so confirming
        // has no effect.
        if (activity instanceof OnTemplateSelectedListener) {
            onTemplateSelectedCallback = (OnTemplateSelectedListener)activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a detached fragment keeps no reference to its old activity.
        onTemplateSelectedCallback = null;
    }
}
