/*
 * Draws a divider after each RecyclerView item: along the bottom edge in vertical mode, or along
 * the right edge in horizontal mode. An adapter can skip positions by implementing
 * IDecorationFilter. getItemOffsets reserves a strip the size of the divider's intrinsic height or
 * width after each item the filter accepts, and onDraw paints the divider into that strip through
 * drawVertical or drawHorizontal. The drawable starts as the theme's listDivider and can be
 * replaced with setDrawable.
 */
package io.prover.common.v1.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 为列表项之间添加分隔符，可通过 IDecorationFilter 跳过部分位置
 */
public class DividerFilterItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };
    public static final int HORIZONTAL = LinearLayout.HORIZONTAL;
    public static final int VERTICAL = LinearLayout.VERTICAL;
    /**
     * 分隔符
     */
    private Drawable mDivider;
    /**
     * 显示分隔符的区域
     */
    private final Rect mBounds = new Rect();
    /**
     * 方向
     */
    private int mOrientation;

    /**
     * @param context     上下文
     * @param orientation 主要用于定义分隔条绘制的方向：横排（horizontal）或竖排（vertical）
     */
    public DividerFilterItemDecoration(Context context, int orientation) {
        /// 使用主题中已有的属性作为默认的分隔符
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        mDivider = a.getDrawable(0);
        // A TypedArray must be recycled after reading, and the drawable has already been taken out
        // of it.
        a.recycle();
        /// 设置方向
        setOrientation(orientation);
    }

    /**
     * 设置分隔符的绘制方向
     *
     * @param orientation {@link #HORIZONTAL} 和 {@link #VERTICAL}
     */
    public void setOrientation(int orientation) {
        // Any value other than LinearLayout's two constants is rejected, so onDraw and
        // getItemOffsets only ever see these two.
        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException(
                    "Invalid orientation. It should be either HORIZONTAL or VERTICAL");
        }
        mOrientation = orientation;
    }

    /**
     * 设置绘制时使用的 drawable
     */
    public void setDrawable(Drawable drawable) {
        if (drawable == null) {
            throw new IllegalArgumentException("Drawable cannot be null.");
        }
        mDivider = drawable;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Without a layout manager there are no decorated bounds to measure, so nothing is drawn.
        if (parent.getLayoutManager() == null) {
            return;
        }
        IDecorationFilter filter = null;
        // The filter comes from the adapter itself; with any other adapter, every child gets a
        // divider.
        if (parent.getAdapter() instanceof IDecorationFilter) {
            filter = (IDecorationFilter) parent.getAdapter();
        }
        if (mOrientation == VERTICAL) {
            drawVertical(c, parent, filter);
        } else {
            drawHorizontal(c, parent, filter);
        }
    }

    /**
     * 绘制垂直列表
     */
    private void drawVertical(Canvas c, RecyclerView parent, IDecorationFilter filter) {
        // Saving and restoring the canvas keeps the clip from spreading into later drawing on the
        // same canvas.
        c.save();
        final int left;
        final int right;

        // With clipToPadding, the divider spans only the padded width and is clipped to the padded
        // area; otherwise it spans the full width.
        if (parent.getClipToPadding()) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
            c.clipRect(left, parent.getPaddingTop(), right,
                    parent.getHeight() - parent.getPaddingBottom());
        } else {
            left = 0;
            right = parent.getWidth();
        }

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (filter != null) {
                int position = parent.getChildAdapterPosition(child);
                // A child with a negative adapter position is not filtered here and still gets a
                // divider.
                if (position >= 0 && !filter.shouldDrawDecorator(position)) {
                    continue;
                }
            }
            parent.getLayoutManager().getDecoratedBoundsWithMargins(child, mBounds);
            // Adding the translation keeps the divider with a child that is moving in an
            // animation. Example: a decorated bottom of 300, translationY of 10.4 and intrinsic
            // height of 2 give a bottom of 310 and a top of 308.
            final int bottom = mBounds.bottom + Math.round(ViewCompat.getTranslationY(child));
            // The divider sits at the end of the decorated bounds, which include the offset added
            // in getItemOffsets, so it fills that reserved strip.
            final int top = bottom - mDivider.getIntrinsicHeight();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
        c.restore();
    }

    /**
     * 绘制水平列表
     */
    private void drawHorizontal(Canvas canvas, RecyclerView parent, IDecorationFilter filter) {
        canvas.save();
        final int top;
        final int bottom;

        if (parent.getClipToPadding()) {
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
            canvas.clipRect(parent.getPaddingLeft(), top,
                    parent.getWidth() - parent.getPaddingRight(), bottom);
        } else {
            top = 0;
            bottom = parent.getHeight();
        }

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (filter != null) {
                int position = parent.getChildAdapterPosition(child);
                if (position >= 0 && !filter.shouldDrawDecorator(position)) {
                    continue;
                }
            }
            parent.getLayoutManager()
                    .getDecoratedBoundsWithMargins(child, mBounds);
            // This mirrors the vertical case on the x axis: the divider ends at the child's
            // translated right edge and is as wide as its intrinsic width.
            final int right = mBounds.right + Math.round(ViewCompat.getTranslationX(child));
            final int left = right - mDivider.getIntrinsicWidth();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(canvas);
        }
        canvas.restore();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        RecyclerView.Adapter adapter = parent.getAdapter();
        int pos = parent.getChildAdapterPosition(view);
        if (pos < 0) {
            return;
        }
        if (adapter instanceof IDecorationFilter) {
            IDecorationFilter filter = (IDecorationFilter) adapter;
            if (!filter.shouldDrawDecorator(pos)) {
                return;
            }
        }
        if (mOrientation == VERTICAL) {
            // Only the trailing side is offset, so there is no space before the first item.
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
        }
    }

    /**
     * An adapter implements this to choose, for each adapter position, whether that item gets a
     * divider and its spacing.
     */
    public interface IDecorationFilter {

        /**
         * 当前位置是否需要绘制分隔符
         *
         * @param position adapter 中的位置
         */
        boolean shouldDrawDecorator(int position);
    }
}
