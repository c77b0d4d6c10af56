/*
 * Holds a page view holder for a game type pager. It inflates the page layout and forwards
 * throttled taps on the page image to an OnPageClickListener, together with the page number last
 * given to setPage.
 */
package io.prover.swypeid.game;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import io.prover.common.util.ThrottleClick;
import io.prover.common.view.TypedViewHolder;
import io.prover.swypeid.R;
import io.prover.swypeid.game.gametypepager.GameTypePagerAdapter;

public class Temp {
    public interface OnPageClickListener {
        void onPageClick(View view, int page);
    }

    /**
     * A non-static inner class, so building one needs an enclosing Temp instance.
     */
    public class GameTypeViewHolder extends TypedViewHolder {
        private final ImageView imageView;
        private int page;

        public GameTypeViewHolder(ViewGroup container, OnPageClickListener mOnPageClickListener) {
            super(container, R.layout.v_game_type_page, 0);
            GameTypePagerAdapter gameTypePagerAdapter = new GameTypePagerAdapter(this::onGameTypeSelected);
            imageView = super.itemView.findViewById(R.id.imageView);
            // The lambda reads the page field at tap time, so setPage may be called after
            // construction.
            imageView.setOnClickListener(new ThrottleClick(v-> {
                mOnPageClickListener.onPageClick(v, page);
            }));
        }

        private void onGameTypeSelected(View view, int position) {

        }

        /**
         * Only pages 0 and 3 set an image; any other number changes only the stored page and
         * leaves the image as it was.
         */
        public void setPage(int page) {
            this.page = page;
            switch (page) {
                case 0:
                    imageView.setImageResource(R.drawable.ic_regular_swype_game);
                    break;
                case 3:
                    imageView.setImageResource(R.drawable.ic_coming_soon);
                    break;
            }

        }
    }
}
