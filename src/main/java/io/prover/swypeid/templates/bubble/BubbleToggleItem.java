package io.prover.swypeid.templates.bubble;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import androidx.annotation.Nullable;

import io.prover.swypeid.R;

/**
 * The content and look of one BubbleToggleView: icon, title, colours, background shape and badge.
 */
public class BubbleToggleItem {
    public Drawable icon;
    public Drawable shape;
    public String title = "";
    public int colorActive = Color.BLUE;
    public int colorInactive = Color.GRAY;
    public int shapeColor = 0;
    public boolean showShapeAlways;
    public boolean textAllCaps;
    public float iconWidth;
    public float iconHeight;
    public float titleSize;
    public int titlePadding;
    @Nullable
    public String badgeText;
    public float badgeTextSize;
    public int badgeTextColor = Color.WHITE;
    public int badgeBackgroundColor = Color.RED;

    /**
     * Defaults, then the BubbleToggleView attributes that are set (a is null when there are none).
     */
    public void init(Context context, @Nullable TypedArray a) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        iconWidth = iconHeight = 24 * dm.density;
        titleSize = 12 * dm.scaledDensity;
        titlePadding = (int) (4 * dm.density);
        badgeTextSize = 10 * dm.scaledDensity;
        if (a == null) {
            return;
        }
        icon = a.getDrawable(R.styleable.BubbleToggleView_bt_icon);
        shape = a.getDrawable(R.styleable.BubbleToggleView_bt_shape);
        String t = a.getString(R.styleable.BubbleToggleView_bt_title);
        if (t != null) {
            title = t;
        }
        colorActive = a.getColor(R.styleable.BubbleToggleView_bt_colorActive, colorActive);
        colorInactive = a.getColor(R.styleable.BubbleToggleView_bt_colorInactive, colorInactive);
        shapeColor = a.getColor(R.styleable.BubbleToggleView_bt_shapeColor, shapeColor);
        showShapeAlways = a.getBoolean(R.styleable.BubbleToggleView_bt_showShapeAlways, false);
        iconWidth = a.getDimension(R.styleable.BubbleToggleView_bt_iconWidth, iconWidth);
        iconHeight = a.getDimension(R.styleable.BubbleToggleView_bt_iconHeight, iconHeight);
        titleSize = a.getDimension(R.styleable.BubbleToggleView_bt_titleSize, titleSize);
        titlePadding = a.getDimensionPixelSize(R.styleable.BubbleToggleView_bt_titlePadding, titlePadding);
        badgeTextSize = a.getDimension(R.styleable.BubbleToggleView_bt_badgeTextSize, badgeTextSize);
        badgeTextColor = a.getColor(R.styleable.BubbleToggleView_bt_badgeTextColor, badgeTextColor);
        badgeBackgroundColor = a.getColor(R.styleable.BubbleToggleView_bt_badgeBackgroundColor, badgeBackgroundColor);
    }
}
