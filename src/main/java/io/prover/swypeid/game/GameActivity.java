/*
 * Runs the game screen: it goes fullscreen, builds a set of view holders over one content root,
 * and each holder subscribes to the shared GameRootModel's mission on its own. The activity itself
 * reacts to mission state changes by showing the game mode selector and setting the toolbar title.
 * It starts the mission when a mode is picked, and maps Back and Up to either closing the screen
 * or stopping the current game. The model must exist before any holder is built, because every
 * holder takes it or its mission in its constructor.
 */
package io.prover.swypeid.game;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import io.prover.common.v1.transport.model.game.GameMode;
import io.prover.common.view.ScreenLogger;
import io.prover.swypeid.R;
import io.prover.swypeid.SwypeIdApplication;
import io.prover.swypeid.game.holder.BestResultsStatsBottomHolder;
import io.prover.swypeid.game.holder.GameControlsAllocator;
import io.prover.swypeid.game.holder.GameControlsViewHolder;
import io.prover.swypeid.game.holder.GameFailedViewHolder;
import io.prover.swypeid.game.holder.GameResultViewHolder;
import io.prover.swypeid.game.holder.GameSelectorHolder;
import io.prover.swypeid.game.holder.GameTemplateControlsHolder;
import io.prover.swypeid.game.model.GameMission.GameState;
import io.prover.swypeid.game.model.GameRootModel;
import io.prover.swypeid.viewholder.CameraViewHolder2;

public class GameActivity extends AppCompatActivity {
    private GameRootModel rootModel;
    private ScreenLogger loggerView;
    private Toolbar toolbar;

    private GameSelectorHolder gameSelector;

    private ConstraintLayout contentRoot;

    private CameraViewHolder2 cameraHolder;
    private GameControlsViewHolder gameControls;
    private GameTemplateControlsHolder gameTemplateHolder;
    private GameFailedViewHolder gameFailedViewHolder;
    private GameResultViewHolder resultViewHolder;
    private BestResultsStatsBottomHolder gameStatsHolder;
    private GameControlsAllocator gameControlsAllocator;

    long onResumeTimestamp;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the window is already fullscreen when the layout is
        // inflated.
        setFullscreen();
        setContentView(R.layout.activity_game);
        setSupportActionBar(toolbar = findViewById(R.id.toolbar));
        // getSupportActionBar() is non-null here because the toolbar was installed as the action
        // bar on the line above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        gameSelector = new GameSelectorHolder(this, this::onGameTypeSelected);

        contentRoot = findViewById(R.id.contentRoot);
        // Created before any holder below, since each one takes the model or its mission.
        rootModel = GameRootModel.create(this, this);
        cameraHolder = new CameraViewHolder2(contentRoot.findViewById(R.id.cameraContainer), this, rootModel);

        loggerView = new ScreenLogger(contentRoot, R.id.buttonFinish, 0);
        // The on-screen logger starts hidden; a long press on the flash button toggles it.
        loggerView.setVisible(false);

        // Routes mission log output into that view.
        rootModel.mission.logger.setView(loggerView);
        rootModel.mission.onGameStateChanged.add(this::onGameStateChanged);

        gameControls = new GameControlsViewHolder(rootModel, this, contentRoot);
        resultViewHolder = new GameResultViewHolder(contentRoot, rootModel);

        gameFailedViewHolder = new GameFailedViewHolder(contentRoot, rootModel);
        gameStatsHolder = new BestResultsStatsBottomHolder(contentRoot, rootModel);
        gameTemplateHolder = new GameTemplateControlsHolder(contentRoot, rootModel.mission);
        // Moves the toolbar to the end of its parent's child list, so it draws over sibling views
        // added before this point.
        toolbar.bringToFront();
        gameControlsAllocator = new GameControlsAllocator(contentRoot);

        // Registered after GameControlsViewHolder was built, so this is the long-click listener
        // the flash button keeps, since a view holds only one.
        findViewById(R.id.switchFlashButton).setOnLongClickListener(v->{
            loggerView.toggleVisible();
            return true;
        });
    }


    private void setFullscreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }

    /**
     * Only two states matter here; all others leave the selector and title as they are. The
     * selector is never hidden here; onGameTypeSelected does that.
     */
    private void onGameStateChanged(int gameState, int gameStateOld) {
        switch (gameState) {
            case GameState.WAIT_GAME_MODE:
                gameSelector.setVisible(true);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // A null mode yields the generic Games title.
                    actionBar.setTitle(getGameTitle(null));
                }
                break;
            case GameState.WAIT_FOR_CIRCLE:
                ActionBar gameActionBar = getSupportActionBar();
                GameMode gameMode = rootModel.mission.getGameMode();
                // If the mission has no mode yet, the title stays unchanged.
                if (gameActionBar != null && gameMode != null) {
                    gameActionBar.setTitle(getGameTitle(gameMode));
                }
                break;
        }
    }

    private void onGameTypeSelected(GameMode gamemode) {
        // The selector is hidden first, since onBackPressed treats a visible selector as meaning
        // no game is running.
        gameSelector.setVisible(false);
        rootModel.mission.startGame(gamemode, null);
    }



    @Override
    protected void onResume() {
        super.onResume();
        onResumeTimestamp = System.currentTimeMillis();
        SwypeIdApplication.ensureSession(this);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar Up arrow runs the same logic as the Back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onBackPressed() {
        // A visible selector means no game is in progress, so Back leaves the screen; otherwise
        // Back stops the game and the screen stays open.
        if (gameSelector.isVisible()) {
            finish();
        } else {
            rootModel.mission.stopGame();
        }
    }

    /**
     * Maps a mode to its title string. Null gives the generic title, and any mode without a case
     * throws, so a new GameMode needs a case here before it reaches WAIT_FOR_CIRCLE.
     */
    private String getGameTitle(GameMode gameMode) {
        if (gameMode == null) {
            return getString(R.string.Games);
        }
        switch (gameMode) {
            case Training:
                return getString(R.string.training);
            case FixLengthSwype:
                return getString(R.string.speedSwype);
            case InfiniteLengthSwype:
                return getString(R.string.infiniteSwype);
            case InfiniteLengthIncreasingDifficulty:
                return getString(R.string.fastInfiniteSwype);
            default:
                throw new RuntimeException("Not implemented: " + gameMode);
        }
    }

}
