/*
 * Binds one purchasable proof package to a list row and keeps the row in step with that package's
 * purchase state from BillingController. setItem fills the amount and prices, picks a discount
 * tier and, when the SKU changes, moves the LiveData observation from the old SKU to the new one.
 * The row's attach/detach listener starts and stops that observation as the row enters and leaves
 * a window. Each state change in onChanged swaps the icon, sets the background and slides groups
 * of text views out upward or back into place, keeping the animators so the next change can cancel
 * them. Observation only starts once an item is set, so discountType is known before any state
 * arrives.
 */
package io.prover.common.v1.prefs.buysend;

import android.animation.ObjectAnimator;
import android.graphics.Paint;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import io.prover.common.util.AnimatorList;
import io.prover.common.v1.R;
import io.prover.common.v1.billing.BillingController;
import io.prover.common.v1.billing.PurchaseStateLiveData;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.text.NumberFormat;
import java.util.Currency;

public class BuyProofViewHolder extends RecyclerView.ViewHolder implements Observer<PurchaseStateLiveData.PurchaseState> {

    private final @NonNull ImageView iconView;
    private final @NonNull TextView amountView;
    private final @NonNull TextView oldPriceView;
    private final @NonNull TextView newPriceView;
    private final @NonNull TextView messagePendingView;
    private final @NonNull  TextView messageDoneView;
    private final @NonNull LifecycleOwner lifecycleOwner;
    private final @NonNull  Drawable originalBgDrawable;

    /**
     * True while the row is in a window; the looping icon callbacks check it before restarting an
     * animation.
     */
    private boolean attached;
    /**
     * Holds the slide animators started by appearViews and hideViews, so each new state can cancel
     * the previous state's slides.
     */
    private final @NonNull AnimatorList animators = new AnimatorList();

    private @Nullable BuyProofItem item;
    /**
     * Last state applied by onChanged, used to drop repeated deliveries. It is cleared whenever
     * observation stops, so the next delivery is applied in full.
     */
    private @Nullable PurchaseStateLiveData.PurchaseState purchaseState;


    @Retention(RetentionPolicy.SOURCE)
    @Target({ElementType.FIELD, ElementType.LOCAL_VARIABLE, ElementType.METHOD, ElementType.PARAMETER})
    @IntDef({DiscountType.NONE, DiscountType.SMALL, DiscountType.LARGE})
    public @interface DiscountType {
        int NONE = 0;
        int SMALL = 1;
        int LARGE = 2;
    }
    /**
     * Set in setItem; selects the icon variant and whether the old price is shown again on return
     * to None.
     */
    private @DiscountType int discountType;

    private BuyProofViewHolder(
            @NonNull ViewGroup itemView,
            @NonNull LifecycleOwner lifecycleOwner,
            @NonNull BuyProofFragment.BuyProofListener listener
            ) {
        super(itemView);
        iconView = itemView.findViewById(R.id.iconView);
        amountView = itemView.findViewById(R.id.buyAmount);
        oldPriceView = itemView.findViewById(R.id.buyOldPrice);
        newPriceView = itemView.findViewById(R.id.buyNewPrice);
        messagePendingView = itemView.findViewById(R.id.messagePending);
        messageDoneView = itemView.findViewById(R.id.messageDone);
        this.lifecycleOwner = lifecycleOwner;
        // Kept so the None state can restore the layout's own background after the other states
        // replace it with a color.
        originalBgDrawable = itemView.getBackground();

        // old price is shown struck through
        oldPriceView.setPaintFlags(oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // Clicks that arrive before the first setItem are ignored.
        itemView.setOnClickListener(v -> {
            if(item != null) {
                listener.onRequestBuyProof(item);
            }
        });

        // Ties observation to window attachment, so rows that are off screen stop receiving states
        // and get the current state again when reattached.
        itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                attached = true;
                attachToLiveState();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                attached = false;
                detouchFromLiveState();
            }
        });
    }

    /**
     * Inflates the row without attaching it, because the RecyclerView adds it later. The layout
     * root must be a ViewGroup that holds all six view IDs.
     */
    public static BuyProofViewHolder inflate(
            @NonNull ViewGroup parent,
            @NonNull LifecycleOwner lifecycleOwner,
            @NonNull BuyProofFragment.BuyProofListener listener
            ) {
        LayoutInflater li = LayoutInflater.from(parent.getContext());
        ViewGroup v = (ViewGroup) li.inflate(R.layout.v_proof_item, parent, false);
        return new BuyProofViewHolder(v, lifecycleOwner, listener);
    }

    /**
     * Observes with the lifecycle owner, so delivery also pauses while that owner is stopped. Does
     * nothing before an item is set.
     */
    private void attachToLiveState() {
        if(item != null) {
            String sku = item.googlePlayData.getSku();
            LiveData<PurchaseStateLiveData.PurchaseState> liveState = BillingController.INSTANCE.getPurchaseState(sku);
            liveState.observe(lifecycleOwner, this);
        }
    }

    /**
     * Forgetting the last applied state means the next delivered state is not filtered out as a
     * repeat.
     */
    private void detouchFromLiveState() {
        if(item != null) {
            String sku = item.googlePlayData.getSku();
            BillingController.INSTANCE.getPurchaseState(sku).removeObserver(this);
        }
        purchaseState = null;
    }

    /**
     * Runs on each bind. Text and prices are refreshed every time, but observation only moves when
     * the SKU differs from the previous item's SKU.
     */
    public void setItem(@NonNull BuyProofItem item) {
        double amount = item.proverServerData.getDoubleAmount();

        String titleText = amountView.getResources().getString(R.string.buyProof, amount);
        amountView.setText(titleText);

        newPriceView.setText(item.googlePlayData.getPrice());

        double discount = item.getDiscount();
        // This currency is used only to format the computed old price; the new price is shown as
        // the string the item already carries.
        Currency currency = Currency.getInstance(item.googlePlayData.getPriceCurrencyCode());
        // Symbol placement and separators follow the default locale.
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(currency);
        if(discount == 0) {
            discountType = DiscountType.NONE;
            oldPriceView.setVisibility(View.GONE);
        } else {
            // Only a discount of exactly 0.25 counts as SMALL; any other non-zero value is LARGE.
            if(discount == 0.25) {
                discountType = DiscountType.SMALL;
                oldPriceView.setVisibility(View.VISIBLE);
                // Example: 7,500,000 micros is 7.50, and 7.50 / 0.75 gives an old price of 10.00.
                double oldPrice = item.googlePlayData.getPriceAmountMicros() / 1000000. / 0.75;
                oldPriceView.setText(format.format(oldPrice));
            } else {
                discountType = DiscountType.LARGE;
                oldPriceView.setVisibility(View.VISIBLE);
                // Example: 5,000,000 micros / 500,000 gives an old price of 10.0, which is twice
                // the current price for every LARGE discount.
                double oldPrice = item.googlePlayData.getPriceAmountMicros() / 500000.;
                oldPriceView.setText(format.format(oldPrice));
            }
        }

        // With the same SKU the observation and last state are kept, so rebinding with fresh data
        // replays no animations.
        if(this.item != null && this.item.googlePlayData.getSku().equals(item.googlePlayData.getSku())) {
            // same item
            this.item = item;
        } else {
            // Clearing before re-observing makes sure the new SKU's current state is applied even
            // if it equals the old row's state.
            purchaseState = null;
            detouchFromLiveState();
            this.item = item;
            attachToLiveState();
        }
    }

    /**
     * Nulls and repeats of the last applied state are ignored, so icons and slides don't restart.
     */
    @Override
    public void onChanged(PurchaseStateLiveData.PurchaseState purchaseState) {
        if(purchaseState == null) {
            return;
        }
        if(purchaseState == this.purchaseState) {
            return;
        }
        this.purchaseState = purchaseState;
        switch (purchaseState) {
            case None: {
                iconView.setImageResource(getImageResource(purchaseState));
                itemView.setBackground(originalBgDrawable);
                oldPriceView.setVisibility(discountType == DiscountType.NONE ? View.GONE : View.VISIBLE);
                animators.cancelAllAnimations();

                hideViews(messagePendingView, messageDoneView);
                appearViews(oldPriceView, newPriceView, amountView);
                break;
            }
            case Sending: {
                // Sending always loads a fresh looping icon.
                Drawable drawable = loadAnimatableVectorDrawable(getImageResource(purchaseState));
                startRepeatable(drawable);
                iconView.setImageDrawable(drawable);
                itemView.setBackgroundColor(0x18000000);
                animators.cancelAllAnimations();

                hideViews(oldPriceView, newPriceView, amountView, messageDoneView);
                appearViews(messagePendingView);
                break;
            }
            case Pending: {
                // Keeps an icon that is already animating, for example from Sending, since Sending
                // and Pending map to the same resource; the loop therefore continues without
                // restarting.
                if(!(iconView.getDrawable() instanceof Animatable)) {
                    Drawable drawable = loadAnimatableVectorDrawable(getImageResource(purchaseState));
                    startRepeatable(drawable);
                    iconView.setImageDrawable(drawable);
                }
                itemView.setBackgroundColor(0x18000000);
                animators.cancelAllAnimations();

                hideViews(oldPriceView, newPriceView, amountView, messageDoneView);
                appearViews(messagePendingView);
                break;
            }
            case Done: {
                // Done plays its icon animation once, with no repeat callback.
                Drawable drawable = loadAnimatableVectorDrawable(getImageResource(purchaseState));
                if(drawable instanceof Animatable) {
                    ((Animatable) drawable).start();
                }
                iconView.setImageDrawable(drawable);
                itemView.setBackgroundColor(0x00000000);
                animators.cancelAllAnimations();

                hideViews(oldPriceView, newPriceView, amountView, messagePendingView);
                appearViews(messageDoneView);
                break;
            }
        }
    }

    /**
     * Slides views up from one row height below into place. Views already at offset 0 are skipped.
     * Before layout the height is 0, so 80dp is used instead, for example 240px at density 3.
     */
    private void appearViews(View... views) {
        int height = itemView.getHeight();
        if(height == 0) {
            height = (int) (80 * itemView.getResources().getDisplayMetrics().density);
        }
        for (View view : views) {
            if(view.getTranslationY() != 0) {
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "translationY", height, 0);
                objectAnimator.setDuration(400);
                animators.add(objectAnimator);
                objectAnimator.start();
            }
        }
    }

    /**
     * Targets one row height above the normal place. A view that is not VISIBLE jumps there
     * without animation and is made VISIBLE, so a later appearViews can slide it in. A visible
     * view animates from its current offset, and one already at the target is skipped.
     */
    private void hideViews(View... views) {
        int height = -itemView.getHeight();
        if(height == 0) {
            height = -(int) (80 * itemView.getResources().getDisplayMetrics().density);
        }
        for (View view : views) {
            if(view.getVisibility() != View.VISIBLE) {
                view.setTranslationY(height);
                view.setVisibility(View.VISIBLE);
            } else if(view.getTranslationY() != height) {
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "translationY", view.getTranslationY(), height);
                objectAnimator.setDuration(400);
                animators.add(objectAnimator);
                objectAnimator.start();
            }
        }
    }

    /**
     * If AppCompatResources throws, AnimatedVectorDrawableCompat.create is tried; that fallback
     * can return null.
     */
    private Drawable loadAnimatableVectorDrawable(@DrawableRes int resource) {
        try{
            return AppCompatResources.getDrawable(itemView.getContext(), resource);
        }catch (Exception e){
            return AnimatedVectorDrawableCompat.create(itemView.getContext(), resource);
        }
    }

    /**
     * The end callback restarts the drawable, which makes a loop. The restart is posted to the
     * view and only happens while the row is attached and the drawable is still shown, so icons
     * that were replaced or detached stop looping. The platform Animatable2 callback needs API 23.
     */
    private void startRepeatable(Drawable drawable) {
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();

            if(drawable instanceof Animatable2Compat) {
                ((Animatable2Compat) drawable).registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                    @Override
                    public void onAnimationEnd(Drawable drawable) {
                        if(attached && drawable == iconView.getDrawable()){
                            iconView.post(((Animatable2Compat) drawable)::start);
                        }
                    }
                });
            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && drawable instanceof Animatable2) {
                ((Animatable2) drawable).registerAnimationCallback(new Animatable2.AnimationCallback() {
                    @Override
                    public void onAnimationEnd(Drawable drawable) {
                        if(attached && drawable == iconView.getDrawable()){
                            iconView.post(((Animatable2) drawable)::start);
                        }
                    }
                });
            }
        }
    }

    /**
     * Sending and Pending share icons. ic_buy3 is returned for any combination not matched above.
     */
    @DrawableRes
    private int getImageResource(PurchaseStateLiveData.PurchaseState purchaseState) {
        switch (purchaseState) {
            case None: {
                switch (discountType) {
                    case DiscountType.NONE:
                        return R.drawable.ic_buy1;
                    case DiscountType.SMALL:
                        return R.drawable.ic_buy2;
                    case DiscountType.LARGE:
                        return R.drawable.ic_buy3;
                }
                break;
            }
            case Sending:
            case Pending: {
                switch (discountType) {
                    case DiscountType.NONE:
                        return R.drawable.ic_buy1_pending;
                    case DiscountType.SMALL:
                        return R.drawable.ic_buy2_pending;
                    case DiscountType.LARGE:
                        return R.drawable.ic_buy3_pending;
                }
                break;
            }
            case Done: {
                switch (discountType) {
                    case DiscountType.NONE:
                        return R.drawable.ic_buy1_done;
                    case DiscountType.SMALL:
                        return R.drawable.ic_buy2_done;
                    case DiscountType.LARGE:
                        return R.drawable.ic_buy3_done;
                }
                break;
            }
        }
        return R.drawable.ic_buy3;
    }
}
