/*
 * Shows a pager of game types with a page indicator, and fades the two views in and out together.
 * Tapping a page hides the selector and reports the game mode for that position to the listener.
 * While a fade is running, visibility is read from the animator's target; otherwise it comes from
 * the pager's own visibility. Showing also adjusts the indicator's vertical position for low
 * landscape screens.
 */
package io.prover.swypeid.game.holder;

import android.animation.Animator;
import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.github.vivchar.viewpagerindicator.ViewPagerIndicator;

import io.prover.common.util.AlphaAnimateViews;
import io.prover.common.util.SimpleAnimatorListener;
import io.prover.common.v1.transport.model.game.GameMode;
import io.prover.swypeid.R;
import io.prover.swypeid.game.gametypepager.GameTypePagerAdapter;

public class GameSelectorHolder {
    private static final int MIN_HEIGHT_DP = 500;
    private final ViewPager pager;
    private final Activity activity;
    private final GameSelectorListener gameSelectedListener;
    private final ViewPagerIndicator indicator;
    private AlphaAnimateViews showHideAnimator;

    public GameSelectorHolder(Activity activity, GameSelectorListener gameSelectorListener) {
        this.activity = activity;
        pager = activity.findViewById(R.id.gameTypePager);
        indicator = activity.findViewById(R.id.gameTypePagerIndicator);
        gameSelectedListener = gameSelectorListener;
        GameTypePagerAdapter pagerAdapter = new GameTypePagerAdapter((view, position) -> onGameSelected(view, position));
        pager.setAdapter(pagerAdapter);
        indicator.setupWithViewPager(pager);
    }

    /**
     * Maps position 0 to FixLengthSwype, 1 to InfiniteLengthSwype and 2 to
     * InfiniteLengthIncreasingDifficulty. Any other position hides the selector without reporting
     * a mode.
     */
    private void onGameSelected(View view, int position) {
        setVisible(false);
        // page positions follow the pager adapter order
        switch (position) {
            case 0:
                gameSelectedListener.onGameTypeSelected(GameMode.FixLengthSwype);
                break;
            case 1:
                gameSelectedListener.onGameTypeSelected(GameMode.InfiniteLengthSwype);
                break;
            case 2:
                gameSelectedListener.onGameTypeSelected(GameMode.InfiniteLengthIncreasingDifficulty);
                break;
        }
    }

    /**
     * During a fade, this returns the target state; for example, midway through fading out it
     * returns false even though the pager is still visible.
     */
    public boolean isVisible() {
        if (showHideAnimator != null) {
            return showHideAnimator.visible;
        }
        return pager.getVisibility() == View.VISIBLE;
    }

    /**
     * A call is skipped only when a running fade already targets the same state. With no fade
     * running, a new animation starts even if the views are already in that state.
     */
    public void setVisible(boolean action) {
        if (showHideAnimator != null && showHideAnimator.visible == action) {
            return;
        }
        if (action) {
            // The indicator is repositioned before fading in, so it appears in its final place.
            updateForScreenOrientation();
        }
        // The running animator, if any, is passed to the new one. The end listener clears the
        // field so isVisible falls back to the pager's visibility.
        showHideAnimator = new AlphaAnimateViews(showHideAnimator, action, new View[]{pager, indicator})
                .addAnimatorListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        showHideAnimator = null;
                    }
                })
                .start();
    }

    /**
     * Uses the same low-landscape test as the result overlay. For example, 640x360 dp moves the
     * indicator closer to the bottom edge with a 0.98 bias, while other shapes use 0.95.
     */
    public void updateForScreenOrientation() {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) indicator.getLayoutParams();

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int screenWidthDp = (int) ((float) metrics.widthPixels / metrics.density);
        int screenHeightDp = (int) ((float) metrics.heightPixels / metrics.density);

        if (screenHeightDp < MIN_HEIGHT_DP && screenHeightDp < screenWidthDp) {
            layoutParams.verticalBias = .98f;
        } else {
            layoutParams.verticalBias = .95f;
        }

        indicator.setLayoutParams(layoutParams);
    }

    /**
     * Receives the game mode that onGameSelected maps from the tapped page.
     */
    public interface GameSelectorListener {
        void onGameTypeSelected(GameMode gameType);
    }
}
