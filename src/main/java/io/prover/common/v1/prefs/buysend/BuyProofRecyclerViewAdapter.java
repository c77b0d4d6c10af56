/*
 * Backs the buy list with a mixed list. A Title marker comes first, then the merged product items,
 * and last a marker that is either SendButton or SendView. getItemViewType maps each entry to a
 * view type by identity or class, onCreateViewHolder builds the matching holder, and only product
 * rows get bound. Both data setters store their non-null list and rebuild the product rows once
 * both sources are present, replacing the old rows in place. The fragment toggles the last row
 * between button and view through showSendPfView and showSendPfButton.
 */
package io.prover.common.v1.prefs.buysend;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;

import io.prover.common.v1.R;
import io.prover.common.v1.transport.model.IProverInAppSkuInfo;
import io.prover.common.v1.utils.DividerFilterItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BuyProofRecyclerViewAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements DividerFilterItemDecoration.IDecorationFilter {

    private static final int VIEW_TYPE_TITLE = 0;
    private static final int VIEW_TYPE_PROOF = 1;

    /**
     * Row markers, compared by identity in getItemViewType.
     */
    public enum Views {
        Title,
        SendButton,
        SendView
    }

    private static final int VIEW_SEND_TOKENS = 2;
    private static final int VIEW_SEND_TOKENS_BUTTON = 3;

    /**
     * Always holds Title at index 0 and a send marker at the last index; product items sit only
     * between them.
     */
    private final List<Object> mValues;
    private final BuyProofFragment.BuyProofListener listener;

    private final View.OnClickListener onSendPfButtonClikedListener;

    @Nullable
    private List<SkuDetails> googlePlayData;
    @Nullable
    private List<IProverInAppSkuInfo> proverServerData;

    private final LifecycleOwner lifecycleOwner;

    BuyProofRecyclerViewAdapter(LifecycleOwner lifecycleOwner, BuyProofFragment.BuyProofListener listener, View.OnClickListener onSendPfButtonClikedListener) {
        this.lifecycleOwner = lifecycleOwner;
        this.listener = listener;
        this.onSendPfButtonClikedListener = onSendPfButtonClikedListener;
        mValues = new ArrayList<>();
        mValues.add(Views.Title);
        mValues.add(Views.SendButton);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_TITLE: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.v_buy_items_title, parent, false);
                // RecyclerView.ViewHolder is abstract, so the static title row uses an empty
                // anonymous subclass.
                return new RecyclerView.ViewHolder(view) {
                };
            }
            case VIEW_TYPE_PROOF: {
                return BuyProofViewHolder.inflate(parent, this.lifecycleOwner, this.listener);
            }
            case VIEW_SEND_TOKENS: {
                return new SendProofViewHolder(parent, this.lifecycleOwner, viewType);
            }
            case VIEW_SEND_TOKENS_BUTTON: {
                return new SendProofButtonViewHolder(parent, viewType, this.onSendPfButtonClikedListener);
            }
            default: {
                // Any view type other than the four constants fails here.
                throw new RuntimeException("Not implemented for: " + viewType);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Only product rows carry data; title and send rows are never bound.
        if (getItemViewType(position) == VIEW_TYPE_PROOF) {
            BuyProofViewHolder viewHolder = (BuyProofViewHolder) holder;
            BuyProofItem item = (BuyProofItem) this.mValues.get(position);
            viewHolder.setItem(item);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (this.mValues.get(position) == Views.Title) {
            return VIEW_TYPE_TITLE;
        } else if (this.mValues.get(position) instanceof BuyProofItem) {
            return VIEW_TYPE_PROOF;
        } else if (this.mValues.get(position) == Views.SendView) {
            return VIEW_SEND_TOKENS;
        } else if (this.mValues.get(position) == Views.SendButton) {
            return VIEW_SEND_TOKENS_BUTTON;
        }
        // The default adapter implementation returns 0, the same value as the title type.
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return this.mValues.size();
    }

    /**
     * A null list keeps the previous data but still attempts a rebuild.
     */
    public void setGooglePlayData(@Nullable List<SkuDetails> list) {
        if (null != list) {
            this.googlePlayData = list;
        }
        tryUpdateItemsInList();
    }

    public void setProverServerData(@Nullable List<IProverInAppSkuInfo> list) {
        if (null != list) {
            this.proverServerData = list;
        }
        tryUpdateItemsInList();
    }

    private void tryUpdateItemsInList() {
        if (null != this.proverServerData && null != this.googlePlayData) {
            int countRemoved = 0;
            int firstRemovedItem = -1;
            // Stepping i back after each removal keeps the next element from being skipped. With
            // [Title, A, B, SendButton], A is removed at 1, B shifts to 1 and is removed too,
            // giving firstRemovedItem 1 and countRemoved 2.
            for (int i = 0; i < this.mValues.size(); i++) {
                if (this.mValues.get(i) instanceof BuyProofItem) {
                    countRemoved++;
                    if (firstRemovedItem == -1) {
                        firstRemovedItem = i;
                    }

                    this.mValues.remove(i);
                    i--;
                }
            }

            List<BuyProofItem> mergedItems = BuyProofItem.merge(this.googlePlayData, this.proverServerData);
            // Products are ordered by ascending server amount.
            Collections.sort(mergedItems, (o1, o2) -> {
                return Double.compare(o1.proverServerData.getDoubleAmount(), o2.proverServerData.getDoubleAmount());
            });
            // On the first build there are no product rows yet, so they are inserted right after
            // Title.
            if (-1 == firstRemovedItem) {
                this.mValues.addAll(1, mergedItems);
                notifyItemRangeInserted(1, mergedItems.size());
            } else {
                this.mValues.addAll(firstRemovedItem, mergedItems);
                // Equal counts are reported as in-place changes. Otherwise the old range is
                // removed and the new one inserted at the same start: 2 old and 3 new rows give
                // remove(1, 2) and then insert(1, 3).
                if (countRemoved == mergedItems.size()) {
                    notifyItemRangeChanged(firstRemovedItem, countRemoved);
                } else {
                    notifyItemRangeRemoved(firstRemovedItem, countRemoved);
                    notifyItemRangeInserted(firstRemovedItem, mergedItems.size());
                }
            }
        }
    }

    @Override
    public boolean shouldDrawDecorator(int position) {
        // Every row except the last reports that it wants a divider.
        return position < this.mValues.size() - 1;
    }

    public boolean isShowingSendPfView() {
        int lastItemPosition = this.mValues.size() - 1;
        return this.mValues.get(lastItemPosition) == Views.SendView;
    }

    public void showSendPfButton() {
        int lastItemPosition = this.mValues.size() - 1;
        if (this.mValues.get(lastItemPosition) == Views.SendView) {
            this.mValues.remove(lastItemPosition);
            this.mValues.add(Views.SendButton);
            // Swapping the marker keeps the item count the same, so a single change notification
            // at the last position covers it.
            notifyItemChanged(lastItemPosition, Views.SendButton);
        }
    }

    /**
     * Returns true only when the button was actually replaced, which is what tells the fragment to
     * scroll to the new view.
     */
    public boolean showSendPfView() {
        int lastItemPosition = this.mValues.size() - 1;
        if (this.mValues.get(lastItemPosition) == Views.SendButton) {
            this.mValues.remove(lastItemPosition);
            this.mValues.add(Views.SendView);
            notifyItemChanged(lastItemPosition, Views.SendView);
            return true;
        }
        return false;
    }

}
