/*
 * Binds one page of the game type pager: an image, a description and a play button. A tap on the
 * button reports the page last set through setPage to an OnPageClickListener.
 */
package io.prover.swypeid.game.gametypepager;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.prover.common.view.TypedViewHolder;
import io.prover.swypeid.R;

public class GameTypeViewHolder1 extends TypedViewHolder {
    private final View playButton;
    private final ImageView imageView;
    private final TextView textView;
    private int page;

    public GameTypeViewHolder1(ViewGroup container, OnPageClickListener mOnPageClickListener) {
        super(container, R.layout.v_game_type_page, 0);

        imageView = super.itemView.findViewById(R.id.imageView);
        textView = super.itemView.findViewById(R.id.textView);
        playButton = super.itemView.findViewById(R.id.playButton);
        // The page is read when tapped, not when the listener is created, so the holder can be
        // rebound to another page.
        playButton.setOnClickListener(v-> {
            mOnPageClickListener.onPageClick(v, page);
        });
    }

    /**
     * Pages 0 and 3 each set the image, the text and the play button's visibility. Any other
     * number only stores the page, so a holder last bound to page 3 keeps its play button hidden.
     */
    public void setPage(int page) {
        this.page = page;
        switch (page) {
            case 0:
                imageView.setImageResource(R.drawable.ic_regular_swype_game);
                textView.setText(R.string.regular_game_page_text);
                playButton.setVisibility(View.VISIBLE);
                break;
            case 3:
                imageView.setImageResource(R.drawable.ic_coming_soon);
                textView.setText(R.string.more_coming_soon_text);
                playButton.setVisibility(View.GONE);
                break;
        }
    }

    public interface OnPageClickListener {
        void onPageClick(View view, int page);
    }
}
