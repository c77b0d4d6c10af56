/*
 * Shows the time, step count and place of a game result in a bar pinned to the bottom of the game
 * screen. The bar is inflated and added to the parent hidden, then driven by two mission events.
 * State changes fade it out when a game ends or the mode selector shows; on WAIT_FOR_CODE or
 * WAIT_FOR_CIRCLE they show cached results for the current mode or ask for them to be loaded.
 * Loaded results arrive through resultUpdated and are shown only if they match the current mode
 * and a game is still in play. Every fade hands the previous AlphaAnimateViews to the new one.
 */
package io.prover.swypeid.game.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import io.prover.common.util.AlphaAnimateViews;
import io.prover.common.v1.transport.model.game.GameMode;
import io.prover.common.v1.transport.model.game.IGameResult;
import io.prover.swypeid.R;
import io.prover.swypeid.game.GameSettings;
import io.prover.swypeid.game.model.GameMission.GameState;
import io.prover.swypeid.game.model.GameRootModel;
import io.prover.swypeid.game.model.GameStatsCache;

import java.util.Locale;

public class BestResultsStatsBottomHolder{
    private final TextView timeView;
    private final TextView stepsView;
    private final TextView placeView;
    private final ConstraintLayout root;
    private final GameRootModel rootModel;
    private AlphaAnimateViews alphaAnimation;

    public BestResultsStatsBottomHolder(ConstraintLayout constraintLayoutParent, GameRootModel rootModel) {
        this.rootModel = rootModel;
        root = inflate(constraintLayoutParent);
        root.setVisibility(View.GONE);
        timeView = root.findViewById(R.id.time);
        stepsView = root.findViewById(R.id.steps);
        placeView = root.findViewById(R.id.place);

        rootModel.mission.onGameStateChanged.add(this::onGameStateChanged);
        rootModel.mission.gameStats.resultUpdated.add(this::onGameResultUpdated);
    }

    private void onGameResultUpdated(GameStatsCache.GameResults gameResults) {
        // Results for a mode other than the one now being played are dropped.
        if (rootModel.mission.getGameMode() != gameResults.mode) return;
        int gameState = rootModel.mission.getGameState();
        // Only the in-play states show results, so an update landing after the bar faded out on a
        // finish or failure does not bring it back.
        if (gameState == GameState.WAIT_FOR_CODE || gameState == GameState.WAIT_FOR_CIRCLE || gameState == GameState.GOT_CIRCLE || gameState == GameState.ENTERING_SWYPE_CODE) {
            showGameStats(gameResults);
        }
    }

    private void onGameStateChanged(int gameState, int gameStateOld) {
        switch (gameState) {
            case GameState.WAIT_GAME_MODE:
            case GameState.FINISHED_SWYPE_CODE:
            case GameState.FAILED_SWYPE_CODE:
                alphaAnimation = new AlphaAnimateViews(alphaAnimation, false, 500, root).start();
                break;
            case GameState.WAIT_FOR_CODE:
            case GameState.WAIT_FOR_CIRCLE: {
                GameMode gameMode = rootModel.mission.getGameMode();
                // With no mode chosen yet, nothing is shown or loaded, and the return leaves the
                // whole method.
                if (gameMode == null) return;
                GameStatsCache.GameResults gameStats = rootModel.mission.gameStats.getCurrentResults(gameMode);
                if (gameStats == null) {
                    // On a cache miss, the display waits for resultUpdated to deliver the loaded
                    // results to onGameResultUpdated.
                    rootModel.mission.gameStats.loadResults(gameMode);
                } else {
                    showGameStats(gameStats);
                }
                break;
            }
        }
    }
    private void showGameStats(GameStatsCache.GameResults results) {
        // A new record or a missing best shows the current result, otherwise the best: with a best
        // time of 12.5 and a non-record current time of 14.0, the bar shows 12.5.
        IGameResult gameResult = results.best == null || results.isNewRecord ? results.current : results.best;
        // Formatted with the default locale, so the decimal separator follows it, giving 12.500 or
        // 12,500.
        timeView.setText(String.format(Locale.getDefault(), "%.3f", gameResult.getGameTime()));
        placeView.setText(String.format(Locale.getDefault(), "%d", gameResult.getPlaceAmongGames()));
        // A step count of -1 is shown as DEF_GAME_LENGTH, which is 8.
        if (gameResult.getStepCount()== -1) {
            stepsView.setText(String.format(Locale.getDefault(), "%d", GameSettings.DEF_GAME_LENGTH));
        } else {
            stepsView.setText(String.format(Locale.getDefault(), "%d", gameResult.getStepCount()));
        }
        alphaAnimation = new AlphaAnimateViews(alphaAnimation, true, 500, root).start();
    }

    /**
     * Inflates without attaching, then adds the view with its own params, replacing any from the
     * XML root. The view is full width, content height, has its top constraint unset and is pinned
     * to the parent's bottom, left and right.
     */
    private ConstraintLayout inflate(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ConstraintLayout layoutRes = (ConstraintLayout) inflater.inflate(R.layout.v_prev_game_results, parent, false);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
        layoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        parent.addView(layoutRes, layoutParams);
        return layoutRes;
    }
}
