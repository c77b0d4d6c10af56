/*
 * Shows a paged, step-by-step instruction card during a game and moves through its pages as the
 * game advances. It listens to two sources registered in the constructor. Mission game-state
 * changes build, show, hide or page the card, and detector state changes jump to the last step in
 * the increasing-difficulty mode. The pages come from a Template picked by game mode and rebuilt
 * when the mode or display locale changes. Showing and hiding fade the pager and its indicator
 * together, and delayed main-thread callbacks re-check the game state when they run, so late
 * callbacks follow the current state.
 */
package io.prover.swypeid.game.holder;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import io.prover.common.util.AlphaAnimateViews;
import io.prover.common.v1.transport.model.game.GameMode;
import io.prover.swypeid.R;
import io.prover.swypeid.detector.DetectionStateChange;
import io.prover.swypeid.game.model.GameMission;
import io.prover.swypeid.game.model.GameMission.GameState;
import io.prover.swypeid.model.SwypeIdDetector;
import io.prover.swypeid.templates.Template;
import io.prover.swypeid.templates.view.TemplateStepsPagerAdapter;
import io.prover.swypeid.view.LinePageProgressIndicator;
import io.prover.swypeid.view.LockableViewPager;

import java.util.Locale;

public class GameTemplateControlsHolder {
    private final LockableViewPager templatePager;
    private final LinePageProgressIndicator pagerIndicator;
    private final ViewGroup root;
    private final GameMission mission;
    /**
     * Main-looper handler, so delayed show and hide callbacks run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TemplateStepsPagerAdapter templateStepsAdapter;
    /**
     * Latest fade; null counts as hidden.
     */
    private AlphaAnimateViews alphaAnimator;
    private Template template;
    /**
     * Mode the current template was built for; ensureTemplate compares it against the current mode
     * to decide whether to rebuild.
     */
    private GameMode templateIsForGameType = null;

    public GameTemplateControlsHolder(ViewGroup root, GameMission mission) {
        this.root = root;
        this.mission = mission;
        templatePager = root.findViewById(R.id.template_pager);
        pagerIndicator = root.findViewById(R.id.indicator);
        // Both views start hidden and swipe-locked; pages are changed from code as states arrive.
        pagerIndicator.setVisibility(View.GONE);
        templatePager.setVisibility(View.GONE);
        templatePager.setSwipeLocked(true);
        mission.onGameStateChanged.add((GameMission.OnGameStateChangedListener) this::onGameStateChanged);
        mission.detector.latestStateChanged.add((SwypeIdDetector.OnDetectorLatestStateChangedListener) this::onDetectorLatestStateChanged);
    }

    private void onDetectorLatestStateChanged(DetectionStateChange stateChange) {
        if(stateChange == null)
            return;

        if(stateChange.event == DetectionStateChange.Event.NextSwypeCodeIndex) {
            // In the increasing-difficulty mode, reaching index 11 jumps to the third page, which
            // is the fast step of that mode's three-step template.
            if (mission.getGameMode() == GameMode.InfiniteLengthIncreasingDifficulty && stateChange.state.index == 11) {
                templatePager.setCurrentItem(2, true);
            }
        }
    }

    /**
     * NOT_READY, WAIT_GAME_MODE, WAIT_FOR_CODE and FAILED_SWYPE_CODE hide the pager. WAIT_FOR_CIRCLE
     * rebuilds it and shows it after 1 s, GOT_CIRCLE moves to the second page, and
     * FINISHED_SWYPE_CODE depends on the mode. Any other state changes nothing.
     */
    private void onGameStateChanged(int newState, int oldState) {
        switch (newState) {
            case GameState.NOT_READY:
            case GameState.WAIT_GAME_MODE:
            case GameState.WAIT_FOR_CODE:
            case GameState.FAILED_SWYPE_CODE:
                changeTemplatePagerVisibility(false);
                break;
            case GameState.WAIT_FOR_CIRCLE:
                ensureTemplate();
                // The card is shown after 1 s only if the state at that moment still keeps it up.
                // For example, a FAILED_SWYPE_CODE arriving in between leaves it hidden.
                handler.postDelayed(() -> {
                    if(shouldShow(mission.getGameState())){
                        changeTemplatePagerVisibility(true);
                    }
                }, 1000);
                break;
            case GameState.FINISHED_SWYPE_CODE:
                if(mission.getGameMode() == GameMode.FixLengthSwype) {
                    // Fixed-length shows its third step, then hides 1.5 s later unless the game
                    // has reached a showing state again by then.
                    templatePager.setCurrentItem(2, true);
                    handler.postDelayed(() -> {
                        if(!shouldShow(mission.getGameState())){
                            changeTemplatePagerVisibility(false);
                        }
                    }, 1500);
                } else {
                    changeTemplatePagerVisibility(false);
                }
                break;
            case GameState.GOT_CIRCLE:
                templatePager.setCurrentItem(1, true);
                break;
        }
    }

    private Template composeTemplate(GameMode gameMode) {
        switch (gameMode) {
            case FixLengthSwype:
                // Fixed-length and increasing-difficulty have three steps, which the page index 2
                // used elsewhere relies on; infinite length has two.
                return Template.composeFromResources(root.getContext(), "1",
                        0,
                        R.string.game_template_step1,
                        R.string.game_template_fixed_length_step2,
                        R.string.game_template_fixed_length_step3
                );
            case InfiniteLengthSwype:
                return Template.composeFromResources(root.getContext(), "2",
                        0,
                        R.string.game_template_step1,
                        R.string.game_template_infinite_step2
                );
            case InfiniteLengthIncreasingDifficulty:
                return Template.composeFromResources(root.getContext(), "3",
                        0,
                        R.string.game_template_step1,
                        R.string.game_template_infinite_step2,
                        R.string.game_template_infinite_fast_step3
                );
            default:
                // A mode without a template fails here, during WAIT_FOR_CIRCLE handling.
                throw new IllegalArgumentException("Not implemented for: " + gameMode);
        }
    }

    private void ensureTemplate() {
        GameMode gameMode = mission.getGameMode();
        Locale locale = root.getResources().getConfiguration().locale;
        // A null mode keeps whatever template and page are already set.
        if(gameMode == null)
            return;

        // The template is rebuilt when there is none, when the mode changed, or when the first
        // template's locale is not the same object as the current configuration locale.
        if(template == null || gameMode != templateIsForGameType || template.templates.get(0).locale != locale) {
            template = composeTemplate(gameMode);
            templateIsForGameType = gameMode;
            templateStepsAdapter = new TemplateStepsPagerAdapter(template.templates.get(0), false);
            templatePager.setAdapter(templateStepsAdapter);
            pagerIndicator.setViewPager(templatePager);
            // A limit of 4 keeps every page of any of these templates (at most three) built.
            templatePager.setOffscreenPageLimit(4);
        } else {
            // Same template: go back to the first step.
            if(templateStepsAdapter != null) templatePager.setCurrentItem(0, false);
        }
    }

    public void changeTemplatePagerVisibility(boolean shown) {
        // Acts only when the wanted visibility differs from the last fade, so the first hide does
        // nothing since the views start GONE. The previous animator is passed into the new one.
        if((alphaAnimator != null && alphaAnimator.visible) != shown) {
            alphaAnimator = new AlphaAnimateViews(
                    alphaAnimator,
                    shown,
                    400,
                    templatePager,
                    pagerIndicator)
                    .start();
        }
    }

    /**
     * WAIT_FOR_CIRCLE, GOT_CIRCLE and ENTERING_SWYPE_CODE keep the pager visible.
     */
    private boolean shouldShow(int gameState) {
        return (
                gameState == GameState.WAIT_FOR_CIRCLE ||
                        gameState == GameState.GOT_CIRCLE ||
                        gameState == GameState.ENTERING_SWYPE_CODE
                );
    }
}
