/*
 * Lays out the list as a few head rows, followed by the tree rows held in the model's referrals
 * list. The head rows are picked afresh on each call from the model and the referrerShown flag.
 * Counts, positions and view types all come from headTypes, so they stay in step as loading
 * progresses.
 */
package io.prover.common.v1.prefs.referals;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.prover.common.v1.prefs.referals.model.ReferralInList;
import io.prover.common.v1.prefs.referals.model.ReferralsModel;
import io.prover.common.v1.prefs.referals.viewholder.ReferralViewHolder;
import io.prover.common.v1.prefs.referals.viewholder.ReferrerViewHolder;
import io.prover.common.v1.prefs.referals.viewholder.UidViewHolder;
import io.prover.common.view.TypedViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The referrals page: the user's own invite code, the referrer field, the tree header and the
 * tree's visible rows. The code and the header appear once the user is loaded, the referrer field
 * once the referrer is.
 */
public class ReferralsRecyclerViewAdapter extends RecyclerView.Adapter<TypedViewHolder> {
    static final int TYPE_UID = 1;
    static final int TYPE_TREE_ROOT = 2;
    static final int TYPE_REFERRER = 3;
    static final int TYPE_REFERRAL = 4;

    private ReferralsModel model;
    /**
     * Only insertReferrer sets this, and nothing here clears it, so the referrer row stays once it
     * is shown.
     */
    private boolean referrerShown;

    void setModel(@NonNull ReferralsModel model) {
        this.model = model;
        notifyDataSetChanged();
    }

    /**
     * The view types of the rows above the tree.
     */
    private List<Integer> headTypes() {
        List<Integer> types = new ArrayList<>();
        // The code row and the tree header need the root user, so before it loads only the
        // referrer row can appear.
        boolean userLoaded = model != null && model.referrals.getRoot() != null;
        if (userLoaded) {
            types.add(TYPE_UID);
        }
        if (referrerShown) {
            types.add(TYPE_REFERRER);
        }
        if (userLoaded) {
            types.add(TYPE_TREE_ROOT);
        }
        return types;
    }

    /**
     * The position of the first row of this view type, or -1 when there is none.
     */
    public int getItemPosition(int viewType) {
        List<Integer> types = headTypes();
        if (viewType == TYPE_REFERRAL) {
            // Tree rows start right after the head rows. For example, with the user loaded and the
            // referrer shown, the head is UID, REFERRER and TREE_ROOT, so the first tree row is at
            // position 3.
            return model != null && !model.getReferralsList().isEmpty() ? types.size() : -1;
        }
        return types.indexOf(viewType);
    }

    /**
     * Adds the referrer field, below the user's own code.
     */
    public void insertReferrer() {
        if (!referrerShown) {
            referrerShown = true;
            // The flag is set before the position is asked for, so headTypes already includes the
            // row: it lands at position 1 once the user is loaded, or at 0 before that.
            notifyItemInserted(getItemPosition(TYPE_REFERRER));
        }
    }

    @Override
    public int getItemCount() {
        return headTypes().size() + (model == null ? 0 : model.getReferralsList().size());
    }

    @Override
    public int getItemViewType(int position) {
        List<Integer> types = headTypes();
        return position < types.size() ? types.get(position) : TYPE_REFERRAL;
    }

    @NonNull
    @Override
    public TypedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_UID:
                return new UidViewHolder(parent, viewType);
            case TYPE_REFERRER:
                return new ReferrerViewHolder(parent, viewType, this);
            default:
                // TYPE_TREE_ROOT also falls through to here; the header uses a ReferralViewHolder
                // and is bound differently in onBindViewHolder.
                return new ReferralViewHolder(parent, viewType, model.referrals);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull TypedViewHolder holder, int position) {
        // For the UID and tree header rows, root is not null, since headTypes adds those rows only
        // once the root is loaded.
        ReferralInList root = model.referrals.getRoot();
        switch (holder.type) {
            case TYPE_UID:
                ((UidViewHolder) holder).setUser(root.user);
                break;
            case TYPE_REFERRER:
                ((ReferrerViewHolder) holder).setReferrer(model.getReferrer());
                break;
            case TYPE_TREE_ROOT:
                ((ReferralViewHolder) holder).setShowReferralTreeRoot(root.user);
                break;
            default:
                ((ReferralViewHolder) holder).setUser(model.getReferralsList().get(position - headTypes().size()));
                break;
        }
    }
}
