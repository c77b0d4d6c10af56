/*
 * Shows the training template's steps in a pager that the user cannot swipe, advancing it from
 * detector state instead. Template-set events rebuild the adapter, and visibility events fade the
 * pager and indicator together. The detector's waiting states select page 0, the swype code's
 * start selects page 1, and completion selects page 2.
 */
package io.prover.swypeid.viewholder;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import io.prover.common.util.AlphaAnimateViews;
import io.prover.swypeid.R;
import io.prover.swypeid.detector.DetectionStateChange;
import io.prover.swypeid.model.SwypeIdMission;
import io.prover.swypeid.templates.Template;
import io.prover.swypeid.templates.TranslatedTemplate;
import io.prover.swypeid.templates.view.TemplateStepsPagerAdapter;
import io.prover.swypeid.view.LinePageProgressIndicator;
import io.prover.swypeid.view.LockableViewPager;

public class TrainingTemplateControlsHolder {

    private final ViewGroup root;
    private final LockableViewPager templatePager;
    private final LinePageProgressIndicator pagerIndicator;
    private TemplateStepsPagerAdapter templateStepsAdapter;
    private AlphaAnimateViews alphaAnimator;

    public TrainingTemplateControlsHolder(SwypeIdMission mission, ViewGroup root) {
        this.root = root;

        templatePager = root.findViewById(R.id.template_pager);
        pagerIndicator = root.findViewById(R.id.indicator);

        templatePager.setVisibility(View.GONE);
        // Swiping is locked so the page changes only through detector state.
        templatePager.setSwipeLocked(true);

        mission.templates.onTemplateSet.add(this::onTemplateSet);
        mission.templates.onTemplatePagerVisibilityChange.add(this::changeTemplatePagerVisibility);
        mission.detector.latestStateChanged.add(this::detectorStateChanged);
    }

    private void detectorStateChanged(@Nullable DetectionStateChange change) {
        if (change == null) {
            return;
        }

        switch (change.state.state) {
            case WaitingForCode:
            case WaitingForCircle:
                templatePager.setCurrentItem(0, true);
                break;
            case WaitingToStartSwypeCode:
                templatePager.setCurrentItem(1, true);
                break;
            case SwypeCodeDone:
                templatePager.setCurrentItem(2, true);
                break;
        }
    }

    private void onTemplateSet(Template template) {
        if (template != null) {
            TranslatedTemplate translatedTemplate = template.templateForCurrentLocale(root.getResources());
            templateStepsAdapter = new TemplateStepsPagerAdapter(translatedTemplate, false);
            templatePager.setAdapter(templateStepsAdapter);
            pagerIndicator.setViewPager(templatePager);
            // A limit of 4 keeps the pages on either side of the current one built, so the
            // animated jumps between steps show ready pages.
            templatePager.setOffscreenPageLimit(4);
        } else {
            templateStepsAdapter = null;
        }
    }

    /**
     * The last animator's visible flag is the current state, and no animator counts as hidden, so
     * a first call with false does nothing. Each change passes the previous animator to a new one
     * with the same two views and 400 as its duration.
     */
    public void changeTemplatePagerVisibility(boolean visible) {

        if (((alphaAnimator != null && alphaAnimator.visible)) == visible) {
            return;
        }

        alphaAnimator = new AlphaAnimateViews(alphaAnimator, visible, 400, new View[]{templatePager, pagerIndicator}).start();
    }
}
