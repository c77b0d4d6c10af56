/*
 * Builds a navigation item out of an icon, a single-line title and an optional badge inside a
 * RelativeLayout, and switches it between an active and an inactive look. Construction reads
 * styled attributes into the item model. It then creates the child views, binds the model to them,
 * attaches the badge and applies the starting state without animation. fillBubbleItem measures the
 * title once and caches that width, capped by a dimension resource; activate and deactivate
 * animate the title width between zero and the cached value, and updateMeasurements can lower it
 * further. The background is either the item's shape, which is set and cleared directly, or a
 * TransitionDrawable, which is started or reversed.
 */
package io.prover.swypeid.templates.bubble;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import io.prover.swypeid.R;

/**
 * A BubbleToggleView represents the content of an item in the bubble navigation.
 */
public class BubbleToggleView extends RelativeLayout {

    private static final String TAG = "BNI_View";

    /**
     * Fallback animation length in milliseconds, used when the styled attribute at index 7 is
     * absent. The same value drives both the title width animator and any background
     * TransitionDrawable.
     */
    private static final int DEFAULT_ANIM_DURATION = 300;

    // Content of the menu item
    private BubbleToggleItem bubbleToggleItem = new BubbleToggleItem();

    // View parts
    private ImageView iconView;
    private TextView titleView;
    /**
     * Created lazily by updateBadge the first time badge text is non-null, so it stays null for
     * items that never get a badge.
     */
    private TextView badgeView;

    // States and properties
    private boolean isActive = false;
    /**
     * Shared by activate, deactivate and the background transition, so title and background finish
     * together.
     */
    private int animationDuration = DEFAULT_ANIM_DURATION;
    /**
     * Upper bound in pixels for the cached title width. It is read from a dimension resource in
     * init before fillBubbleItem needs it.
     */
    private float maxTitleWidth;
    /**
     * Target width the title grows to when activated. fillBubbleItem sets it from a fresh
     * measurement, and updateMeasurements can only lower it.
     */
    private float measuredTitleWidth;

    public BubbleToggleView(Context context) {
        this(context, null);
    }

    public BubbleToggleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleToggleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BubbleToggleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * The order of steps matters here: maxTitleWidth must be set before fillBubbleItem caps the
     * title against it, and the child views must exist before fillBubbleItem, updateBadge and
     * setInitialState touch them.
     */
    private void init(Context context, @Nullable AttributeSet attrs) {
        maxTitleWidth =
                context.getResources().getDimension(R.dimen.default_nav_item_title_max_width);

        if (attrs != null) {
            // Get the custom values as well if the attr had been set
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BubbleToggleView, 0, 0);

            try {
                // Indexes 0 and 7 are positions in the R.styleable.BubbleToggleView array, so they
                // follow the order in which that styleable lists its attributes.
                isActive = typedArray.getBoolean(0, false);
                animationDuration = typedArray.getInteger(7, DEFAULT_ANIM_DURATION);
                bubbleToggleItem.init(context, typedArray);
            } finally {
                // Recycling in finally returns the TypedArray even if reading a value or
                // initialising the item throws.
                typedArray.recycle();
            }
        } else {
            // Set default values
            bubbleToggleItem.init(context, null);
        }

        // Substitutes a default drawable only here; setBubbleToggleItem does not repeat this, so a
        // later item with a null shape keeps it null.
        if (bubbleToggleItem.shape == null) {
            bubbleToggleItem.shape = ContextCompat.getDrawable(context, R.drawable.bg_template_actor);
        }

        // Additional configuration
        this.setGravity(Gravity.CENTER);

        // View hierarchy
        createBubbleItemView(context);

        // Fill data
        fillBubbleItem();
        updateBadge(context);

        // Applies the starting state with no animation, so an item declared active appears already
        // expanded.
        setInitialState(isActive);
    }

    private void createBubbleItemView(Context context) {
        // Icon view
        iconView = new ImageView(context);
        // The generated id lets the title and the badge be positioned relative to the icon.
        iconView.setId(ViewCompat.generateViewId());
        RelativeLayout.LayoutParams iconParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        iconView.setLayoutParams(iconParams);

        // Title view
        titleView = new TextView(context);
        RelativeLayout.LayoutParams titleParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        // If SDK >= 17 add addRule(RelativeLayout.END_OF) else add addRule(RelativeLayout.RIGHT_OF)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            titleParams.addRule(RelativeLayout.END_OF, iconView.getId());
        } else {
            titleParams.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
        }
        titleView.setLayoutParams(titleParams);
        titleView.setSingleLine(true);
        // The title starts hidden and is shown only by the active state.
        titleView.setVisibility(GONE);

        addView(iconView);
        addView(titleView);
    }

    /**
     * Adds or refreshes the badge when badge text is non-null and removes it when the text is
     * null. The same TextView is reused across calls, and its layout, colours and background are
     * rebuilt every time.
     */
    private void updateBadge(Context context) {
        if (bubbleToggleItem.badgeText != null) {
            if (badgeView == null) {
                badgeView = new TextView(context);
            }

            RelativeLayout.LayoutParams textBadgeParams =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            textBadgeParams.addRule(RelativeLayout.ALIGN_TOP, iconView.getId());
            // If SDK >= 17 add addRule(RelativeLayout.ALIGN_END, iconView.getId()) else add addRule(RelativeLayout.ALIGN_RIGHT, iconView.getId())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                textBadgeParams.addRule(RelativeLayout.ALIGN_END, iconView.getId());
            } else {
                textBadgeParams.addRule(RelativeLayout.ALIGN_RIGHT, iconView.getId());
            }
            badgeView.setLayoutParams(textBadgeParams);
            badgeView.setSingleLine(true);
            badgeView.setTextColor(bubbleToggleItem.badgeTextColor);
            badgeView.setText(bubbleToggleItem.badgeText);
            badgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bubbleToggleItem.badgeTextSize);
            badgeView.setGravity(Gravity.CENTER);
            Drawable badgeBackground = ContextCompat.getDrawable(context, R.drawable.bg_template_actor);
            ViewUtils.updateDrawableColor(badgeBackground, bubbleToggleItem.badgeBackgroundColor);
            badgeView.setBackground(badgeBackground);
            // Padding
            int padding = (int) context.getResources().getDimension(R.dimen.default_nav_item_badge_padding);
            badgeView.setPadding(padding, 0, padding, 0);

            // Set min width if width < height
            badgeView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            if (badgeView.getMeasuredWidth() < badgeView.getMeasuredHeight()) {
                badgeView.setWidth(badgeView.getMeasuredHeight());
            }

            // Adding a view that already has a parent throws, so the badge is added only on its
            // first showing or after it has been removed.
            if (badgeView.getParent() == null) {
                addView(badgeView);
            }
        } else {
            // The removed badge stays in the field, so a later non-null text reuses it and adds it
            // back.
            if (badgeView != null) {
                // Remove the badge
                removeView(badgeView);
            }
        }
    }

    /**
     * Set the initial state (show or hide) for this item
     * @param active Active or not
     */
    public void setInitialState(boolean active) {
        // Unlike activate and deactivate, this applies the state instantly. startTransition(0)
        // jumps a TransitionDrawable straight to its end, and the title is shown or hidden at once
        // rather than animated.
        isActive = active;
        // Set the icon
        Drawable icon = iconView.getDrawable();
        if (isActive) {
            if (icon != null) {
                ViewUtils.updateDrawableColor(icon, bubbleToggleItem.colorActive);
            }

            titleView.setVisibility(VISIBLE);

            if (getBackground() instanceof TransitionDrawable) {
                // Manual switch to start background
                ((TransitionDrawable) getBackground()).startTransition(0);
            } else {
                // Only tints the shape; it does not set it as the background.
                if (!bubbleToggleItem.showShapeAlways && bubbleToggleItem.shapeColor != 0) {
                    ViewUtils.updateDrawableColor(bubbleToggleItem.shape, bubbleToggleItem.shapeColor);
                }
            }
        } else {
            if (icon != null) {
                ViewUtils.updateDrawableColor(icon, bubbleToggleItem.colorInactive);
            }

            titleView.setVisibility(GONE);

            // With showShapeAlways set, the inactive item keeps its background unchanged.
            if (!bubbleToggleItem.showShapeAlways) {
                if (!(getBackground() instanceof TransitionDrawable)) {
                    setBackground(null);
                } else {
                    ((TransitionDrawable) getBackground()).resetTransition();
                }
            }

        }
    }

    /**
     * Chooses the branch from isActive, so calling it twice returns the item to where it started,
     * with both changes animated.
     */
    public void toggle() {
        if (!isActive) {
            activate();
        } else {
            deactivate();
        }
    }

    /**
     * The title is made visible before the animator starts, so its growth from 0 px is seen. Each
     * frame sets the width to measuredTitleWidth times the animated fraction: with 120 px and 300
     * ms, the midpoint at 150 ms gives 60 px.
     */
    public void activate() {
        // Set the icon color
        Drawable icon = iconView.getDrawable();
        if (icon != null) {
            ViewUtils.updateDrawableColor(icon, bubbleToggleItem.colorActive);
        }

        isActive = true;

        // Show the title
        titleView.setVisibility(VISIBLE);

        // Horizontal animation - width
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
        valueAnimator.setDuration(animationDuration);
        valueAnimator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            titleView.setWidth((int) (measuredTitleWidth * value));
        });
        valueAnimator.start();

        // Animate background
        if (getBackground() instanceof TransitionDrawable) {
            // Make animation
            ((TransitionDrawable) getBackground()).startTransition(animationDuration);
        } else {
            // Manually turn this on
            if (!bubbleToggleItem.showShapeAlways && bubbleToggleItem.shapeColor != 0) {
                ViewUtils.updateDrawableColor(bubbleToggleItem.shape, bubbleToggleItem.shapeColor);
            }
            // Sets the shape as the background even when showShapeAlways is on.
            setBackground(bubbleToggleItem.shape);
        }
    }

    public void deactivate() {
        // Set the icon color
        Drawable icon = iconView.getDrawable();
        if (icon != null) {
            ViewUtils.updateDrawableColor(icon, bubbleToggleItem.colorInactive);
        }

        // The title stays visible while it shrinks; the listener hides it only once the fraction
        // reaches zero.
        isActive = false;

        // Horizontal animation - width
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(1f, 0f);
        valueAnimator.setDuration(animationDuration);
        valueAnimator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            titleView.setWidth((int) (measuredTitleWidth * value));

            // Only the final frame reaches 0, so the title is hidden after its width has collapsed
            // rather than before.
            if (value <= 0) {
                titleView.setVisibility(GONE);
            }
        });
        valueAnimator.start();

        if (getBackground() instanceof TransitionDrawable) {
            ((TransitionDrawable) getBackground()).reverseTransition(animationDuration);
        } else {
            // Without a TransitionDrawable, the background disappears at once instead of fading
            // with the title.
            if (!bubbleToggleItem.showShapeAlways) {
            setBackground(null);
            }
        }
    }

    public boolean isActive() {
        return isActive;
    }

    public void setTitleTypeface(Typeface typeface) {
        titleView.setTypeface(typeface);
    }

    /**
     * This method is used for adjusting the item title width when assigning a weight value in the
     * bottom navigation the width of the title needs to change so that it fits according to the
     * given weight value
     * @param width available width
     */
    public void updateMeasurements(int width) {
        // Lowers the cached title width so the title fits in a given item width. Free space is
        // width minus this view's horizontal padding, minus the title's margins and the icon
        // width, plus the title's horizontal padding. For example, 200 - (16 + 16) - 0 - 24 + (8 +
        // 8) = 160.
        int margins = 0;
        // Get margins for calculation
        ViewGroup.LayoutParams layoutParams = titleView.getLayoutParams();
        if (layoutParams instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams relativeLayoutParams = (LayoutParams) layoutParams;
            margins = relativeLayoutParams.rightMargin + relativeLayoutParams.leftMargin;
        }

        int horizontalPaddings = getPaddingRight() + getPaddingLeft();
        int itemFreeSpace = width - horizontalPaddings - margins - (int) bubbleToggleItem.iconWidth +
                titleView.getPaddingRight() + titleView.getPaddingLeft();
        // Set max width
        if(itemFreeSpace > 0 && itemFreeSpace < measuredTitleWidth) {
            // The cached width is changed only when the free space is positive and smaller. A
            // wider item therefore never raises it again; only fillBubbleItem does that.
            measuredTitleWidth = itemFreeSpace;
        }
    }

    /**
     * Set the new badge text
     * @param text The new badge text
     */
    public void setBadgeText(@Nullable String text) {
        // Passing null removes a badge that is showing.
        bubbleToggleItem.badgeText = text;
        // Update the current view
        updateBadge(getContext());
    }

    /**
     * Get the current info item
     * @return The current bubble item
     */
    public BubbleToggleItem getBubbleToggleItem() {
        return bubbleToggleItem;
    }

    /**
     * Change the current badge item information
     * @param bubbleToggleItem The new bubble toggle item instance
     */
    public void setBubbleToggleItem(BubbleToggleItem bubbleToggleItem) {
        // Rebinds the views from the new model and then reapplies the current active state without
        // animation.
        this.bubbleToggleItem = bubbleToggleItem;
        fillBubbleItem();
        updateBadge(getContext());

        setInitialState(isActive);
    }

    /**
     * The title is briefly made visible, with its width limits cleared, so the unspecified
     * measurement gives the full text width. For example, a 180 px measurement against a 120 px
     * cap is stored as 120. The title is then hidden again until setInitialState or activate shows
     * it.
     */
    private void fillBubbleItem() {
        // Bind the data
        RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) iconView.getLayoutParams();
        iconParams.width = (int) bubbleToggleItem.iconWidth;
        iconParams.height = (int) bubbleToggleItem.iconHeight;
        iconView.setLayoutParams(iconParams);

        // Set the icon
        iconView.setImageDrawable(bubbleToggleItem.icon);

        // Set the title
        titleView.setTextColor(bubbleToggleItem.colorActive);
        titleView.setText(bubbleToggleItem.title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bubbleToggleItem.titleSize);
        titleView.setAllCaps(bubbleToggleItem.textAllCaps);
        titleView.setVisibility(VISIBLE);
        titleView.setPadding(bubbleToggleItem.titlePadding, 0, bubbleToggleItem.titlePadding, 0);
        // Measurements
        titleView.setMinWidth(0);
        titleView.setMaxWidth(Integer.MAX_VALUE);
        titleView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        measuredTitleWidth = titleView.getMeasuredWidth();
        // Set max width
        if(measuredTitleWidth > maxTitleWidth) {
            measuredTitleWidth = maxTitleWidth;
        }

        // Hidden here because activation, not binding, decides when the title shows.
        titleView.setVisibility(GONE);

        // Tint the shape if a shape color is set
        if (bubbleToggleItem.shapeColor != 0) {
            // A shapeColor of 0 means no tint is applied, and the drawable keeps its own colours.
            ViewUtils.updateDrawableColor(bubbleToggleItem.shape, bubbleToggleItem.shapeColor);
        }
        // Initiate the background
        setBackground(bubbleToggleItem.shape);
    }
}
