/*
 * Shows a sad face over the game screen after a failed swype code, then restarts the mission. The
 * image is built once but kept detached. On FAILED_SWYPE_CODE, a 700 ms delayed check attaches it
 * and fades it in over 800 ms; it then waits 600 ms and fades out over 600 ms. After that it
 * removes the image and restarts if the state is still FAILED_SWYPE_CODE, about 2700 ms after the
 * failure. Any other state fades out an attached image early.
 */
package io.prover.swypeid.game.holder;

import android.animation.Animator;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import io.prover.common.util.AlphaAnimateViews;
import io.prover.common.util.SimpleAnimatorListener;
import io.prover.swypeid.R;
import io.prover.swypeid.game.model.GameMission;
import io.prover.swypeid.game.model.GameMission.GameState;
import io.prover.swypeid.game.model.GameRootModel;

public class GameFailedViewHolder {
    private final ConstraintLayout root;
    private final ImageView imageView;
    private final GameMission gameMission;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AlphaAnimateViews animation;

    public GameFailedViewHolder(ConstraintLayout root, GameRootModel rootModel) {
        this.root = root;
        this.gameMission = rootModel.mission;
        imageView = new ImageView(root.getContext());
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        // Centred horizontally and placed 40% of the way down, slightly above the middle.
        layoutParams.verticalBias = 0.4f;
        imageView.setLayoutParams(layoutParams);
        imageView.setImageResource(R.drawable.ic_sadface);
        gameMission.onGameStateChanged.add(this::onGameStateChanged);
    }

    private void onGameStateChanged(int gameState, int gameStateOld) {
        switch (gameState) {
            case GameState.FAILED_SWYPE_CODE:
                // show the sad face a bit later, if the state is still the same
                handler.postDelayed(() -> {
                    // Skips the display if the mission has moved on within the 700 ms.
                    if (gameMission.getGameState() != GameState.FAILED_SWYPE_CODE) return;
                    // Attaches only when detached, since each doHide removes the view.
                    if (imageView.getParent() == null) {
                        root.addView(imageView);
                    }
                    doShow();
                }, 700);
                break;
            default:
                // Hiding early still ends in restartGame, whose state check makes it a no-op
                // outside FAILED_SWYPE_CODE.
                if (imageView.getParent() != null) {
                    doHide();
                }
                break;
        }
    }

    private void doShow() {
        // Ignores a second show while a fade-in is running; animation is reset to null when each
        // fade ends.
        if (animation != null && animation.visible) return;
        animation = new AlphaAnimateViews(animation, true, 800, imageView)
                .addAnimatorListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        animation = null;
                        onShown();
                    }
                }).start();
    }

    private void onShown() {
        handler.postDelayed(this::doHide, 600);
    }

    private void doHide() {
        // Ignores a hide while a fade-out is already running.
        if (animation != null && !animation.visible) return;
        animation = new AlphaAnimateViews(animation, false, 600, imageView
        ).addAnimatorListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                root.removeView(imageView);
                animation = null;
                onHidden();
            }
        }).start();
    }

    private void onHidden() {
        restartGame();
    }

    private void restartGame() {
        // Restarts only if still failed, so leaving that state before the fade-out ends cancels
        // the restart.
        if (gameMission.getGameState() == GameState.FAILED_SWYPE_CODE) {
            gameMission.restart();
        }
    }

}
