/*
 * Fills a ViewPager with four game-type pages. Each page is a new GameTypeViewHolder added
 * full-size to the container. The holder object is the page key, so isViewFromObject and
 * destroyItem match it and remove it by its itemView.
 */
package io.prover.swypeid.game.gametypepager

import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT

import androidx.viewpager.widget.PagerAdapter

class GameTypePagerAdapter(private val pageClickListener: GameTypeViewHolder.OnPageClickListener) :
    PagerAdapter() {

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return obj is GameTypeViewHolder && obj.itemView == view
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val viewHolder = GameTypeViewHolder(container, pageClickListener).apply { setPage(position) }
        container.addView(viewHolder.itemView, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        viewHolder.requestInsetUpdate()

        return viewHolder
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        if (obj is GameTypeViewHolder) container.removeView(obj.itemView)
    }

    override fun getCount(): Int {
        // The count must match the indexes 0 to 3 that setPage handles, because any higher
        // position would get a page whose views keep the layout's defaults.
        return 4
    }
}
