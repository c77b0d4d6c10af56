/*
 * Shows the current template's steps in a swipeable pager with a page indicator and an
 * actor-bubbles overlay, driven by events from the mission's template model and the swype
 * interface. The constructor subscribes to template-set, pager-visibility and swype-visibility
 * events, and it starts with the pager and indicator hidden. When a template is set, a steps
 * adapter is built for it, and the bubbles move to a vertical offset taken from the current step's
 * view height. Page changes go back to the mission and move the bubbles to the selected step. The
 * adapter field is null until a template arrives, and every method that needs it checks for that
 * first.
 */
package io.prover.swypeid.viewholder;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.viewpager.widget.ViewPager;

import io.prover.common.util.ThrottleClick;
import io.prover.swypeid.R;
import io.prover.swypeid.model.SwypeIdMission;
import io.prover.swypeid.templates.Template;
import io.prover.swypeid.templates.TemplateManager;
import io.prover.swypeid.templates.TranslatedTemplate;
import io.prover.swypeid.templates.fragment.SelectTemplateFragment;
import io.prover.swypeid.templates.view.TemplateStepsPagerAdapter;
import io.prover.swypeid.view.LinePageProgressIndicator;

public class TemplateControlsMainHolder {
    private final ViewGroup root;
    private final ImageButton showTemplatesButton2;
    private final Activity activity;
    private final ViewPager templatePager;
    private final LinePageProgressIndicator pagerIndicator;
    private final ActorsBubblesHolder actorsBubblesHolder;
    /**
     * Main-looper handler used to recompute the bubble offset again after a delay, once layout has
     * had a chance to run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Rebuilt on each non-null template and cleared on a null one. While it is null, page
     * selection and bubble positioning do nothing.
     */
    private TemplateStepsPagerAdapter templateStepsAdapter;

    private Template latestTemplate;

    private final SwypeIdMission mission;

    public TemplateControlsMainHolder(SwypeIdMission mission, Activity activity, ViewGroup root) {
        this.mission = mission;
        this.root = root;
        this.activity = activity;

        mission.templates.onTemplateSet.add(this::onTemplateSet);
        mission.templates.onTemplatePagerVisibilityChange.add(this::changeTemplatePagerVisibility);
        mission.swypeInterfaceVisibilityChangeListener.add(this::onSwypeInterfaceVisibilityChange);

        showTemplatesButton2 = root.findViewById(R.id.showTemplatesButton2);
        templatePager = root.findViewById(R.id.template_pager);
        pagerIndicator = root.findViewById(R.id.indicator);
        actorsBubblesHolder = new ActorsBubblesHolder(root.findViewById(R.id.templateActorPager));

        templatePager.setVisibility(View.GONE);
        pagerIndicator.setVisibility(View.GONE);
        templatePager.addOnPageChangeListener(pagerListener);

        if (showTemplatesButton2 != null) {
            showTemplatesButton2.setOnClickListener(new ThrottleClick(v -> showTemplateSelector()));
        }
    }

    /**
     * Only page selection matters here. It reports the new position with the page count to the
     * mission, then moves the bubbles to that step and its height.
     */
    private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            if (templateStepsAdapter == null) {
                return;
            }
            int count = templateStepsAdapter.getCount();
            mission.templates.onTemplatePageChanged(position, count);

            actorsBubblesHolder.setStep(templateStepsAdapter.getItem(position));
            updateActorsBubblesPosition();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private void showTemplateSelector() {
        SelectTemplateFragment.showDialog(activity.getFragmentManager(), null);
    }

    /**
     * While the swype interface shows, the pager, indicator and bubbles are hidden, but only if
     * the pager is currently visible. When the interface hides, they come back only if the
     * template model says the pager should show. An immediate offset update is followed by one 400
     * later, after the animated transition has had time to settle.
     */
    private void onSwypeInterfaceVisibilityChange(boolean visible) {
        if (visible) {
            if (templatePager.getVisibility() == View.VISIBLE) {
                templatePager.setVisibility(View.GONE);
                pagerIndicator.setVisibility(View.GONE);
                actorsBubblesHolder.setVisible(false);
            }
        } else {
            if (mission.templates.shouldShowTemplatesPager()) {
                TransitionManager.beginDelayedTransition(root);
                templatePager.setVisibility(View.VISIBLE);
                pagerIndicator.setVisibility(View.VISIBLE);
                actorsBubblesHolder.setVisible(true);
                updateActorsBubblesPosition();
                handler.postDelayed(this::updateActorsBubblesPosition, 400);
            }
        }
    }

    /**
     * A null template only clears the adapter. The pager keeps its old adapter and latestTemplate
     * stays unchanged. A non-null template is saved as the latest one and translated for the
     * current locale before the pager is rebuilt.
     */
    private void onTemplateSet(Template template) {
        if (template != null) {
            latestTemplate = template;
            TemplateManager.saveLatestTemplate(root.getContext(), latestTemplate);
            TranslatedTemplate translatedTemplate = template.templateForCurrentLocale(root.getResources());
            templateStepsAdapter = new TemplateStepsPagerAdapter(translatedTemplate, true);
            templatePager.setAdapter(templateStepsAdapter);
            pagerIndicator.setViewPager(templatePager);
            // An empty template has no first step, so the bubbles get null instead of calling
            // getItem(0).
            actorsBubblesHolder.updateBubbles(translatedTemplate, templateStepsAdapter.getCount() == 0 ? null : templateStepsAdapter.getItem(0));

            // Two deferred updates, one after the current message and one 400 later, so the offset
            // is measured once the new pages have been laid out.
            handler.postDelayed(this::updateActorsBubblesPosition, 0);
            handler.postDelayed(this::updateActorsBubblesPosition, 400);
        } else {
            templateStepsAdapter = null;
        }
    }

    private void setSelectSwypeVisibility(boolean visible) {
    }

    /**
     * The indicator's visibility stands for the current state, so asking for the state already
     * shown returns before any transition starts.
     */
    private void changeTemplatePagerVisibility(boolean visible) {
        if ((pagerIndicator.getVisibility() == View.VISIBLE) == visible) {
            return;
        }

        TransitionManager.beginDelayedTransition(root);
        if (visible) {
            templatePager.setVisibility(View.VISIBLE);
            pagerIndicator.setVisibility(View.VISIBLE);
            setSelectSwypeVisibility(false);
            actorsBubblesHolder.setVisible(true);
            updateActorsBubblesPosition();
            handler.postDelayed(this::updateActorsBubblesPosition, 200);
        } else {
            templatePager.setVisibility(View.GONE);
            pagerIndicator.setVisibility(View.GONE);
            setSelectSwypeVisibility(true);
            actorsBubblesHolder.setVisible(false);
        }
    }

    /**
     * Aligns the bubbles with the bottom of the selected step's content. For example, a pager 600
     * high with top padding 20 and bottom padding 30 has 550 visible; a step view 400 high gives a
     * translation of 150.
     */
    private void updateActorsBubblesPosition() {
        if (templateStepsAdapter != null) {
            int selectedPosition = templatePager.getCurrentItem();
            int viewHeight = templateStepsAdapter.getViewHeight(selectedPosition);
            int viewVisibleHeight = templatePager.getHeight() - templatePager.getPaddingBottom() - templatePager.getPaddingTop();
            actorsBubblesHolder.animateSetTranslateY(viewVisibleHeight - viewHeight);
        }

    }
}
