/*
 * Binds one game-type page layout to a page index and reports play-button taps along with that
 * index. setPage fills the image, title and description for the index, and hides the play button
 * on index 3. At construction, the four views are registered with an inset animator, and
 * requestInsetUpdate passes on to it.
 */
package io.prover.swypeid.game.gametypepager

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import io.prover.common.util.ThrottleClick
import io.prover.common.util.ViewSetDecorInsetAnimator
import io.prover.common.view.TypedViewHolder
import io.prover.swypeid.R

class GameTypeViewHolder(
    parent: ViewGroup,
    pageClickListener: OnPageClickListener
) : TypedViewHolder(parent, R.layout.v_game_type_page, 0) {

    /**
     * Stays 0 until setPage runs. The click listener reads this field at tap time.
     */
    private var page = 0
    private val animators = ViewSetDecorInsetAnimator(itemView)
    private val imageView: ImageView = itemView.findViewById(R.id.imageView)
    private val titleView: TextView = itemView.findViewById(R.id.titleView)
    private val descriptionView: TextView = itemView.findViewById(R.id.descriptionView)
    private val playButton: TextView = itemView.findViewById(R.id.playButton)

    init {
        // The lambda reads the page property when clicked rather than copying it here, so a tap
        // reports the index from the latest setPage call.
        playButton.setOnClickListener(ThrottleClick(View.OnClickListener { pageClickListener.onPageClick(it, page) }))

        // Each view is registered against the bottom edge with its own factor. The factors fall
        // from 0.8 for playButton to 0.4 for imageView.
        with(animators) {
            addView(playButton, Gravity.BOTTOM, 0.8f)
            addView(descriptionView, Gravity.BOTTOM, 0.6f)
            addView(titleView, Gravity.BOTTOM, 0.5f)
            addView(imageView, Gravity.BOTTOM, 0.4f)
        }
    }

    fun requestInsetUpdate() {
        animators.requestUpdate()
    }

    fun setPage(page: Int) {
        this.page = page
        // An index outside 0 to 3 matches no branch and leaves the views as they were.
        when (page) {
            0 -> {
                imageView.setImageResource(R.drawable.ic_regular_swype_game)
                titleView.setText(R.string.speedSwype)
                descriptionView.setText(R.string.regular_game_page_text)
                playButton.visibility = View.VISIBLE
            }
            1 -> {
                imageView.setImageResource(R.drawable.ic_infinite_swype)
                titleView.setText(R.string.infiniteSwype)
                descriptionView.setText(R.string.infinite_game_page_text)
                playButton.visibility = View.VISIBLE
            }
            2 -> {
                imageView.setImageResource(R.drawable.ic_hardmode)
                titleView.setText(R.string.fastInfiniteSwype)
                descriptionView.setText(R.string.fast_infinite_game_page_text)
                playButton.visibility = View.VISIBLE
            }
            3 -> {
                imageView.setImageResource(R.drawable.ic_coming_soon)
                titleView.setText(R.string.more_coming_soon_text_title)
                descriptionView.setText(R.string.more_coming_soon_text)
                // With the button GONE, page 3 can never produce an onPageClick.
                playButton.visibility = View.GONE
            }
        }
    }

    interface OnPageClickListener {
        fun onPageClick(v: View, page: Int)
    }
}
