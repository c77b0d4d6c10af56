package io.prover.common.v1.prefs.referals.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.v1.transport.api2.referral.response.ReferralUser;
import io.prover.common.v1.transport.model.IReferralUser;

import java.util.ArrayList;
import java.util.List;

/**
 * The referral tree of the signed-in user. The visible rows (the user, then each expanded user's
 * referrals under it) are kept in the parent's referrals list; a user's referrals are loaded when
 * the user is first expanded.
 */
public class ReferralsTreeModel {
    private final ReferralsModel parent;
    private final Runnable onRefreshDone;
    private boolean refreshing;
    /**
     * The tree header folds the whole tree.
     */
    private boolean treeShown = true;
    @Nullable
    private ReferralInList root;

    ReferralsTreeModel(@NonNull ReferralsModel parent, @NonNull Runnable onRefreshDone) {
        this.parent = parent;
        this.onRefreshDone = onRefreshDone;
    }

    /**
     * The signed-in user, level 0; null until loaded.
     */
    @Nullable
    public ReferralInList getRoot() {
        return root;
    }

    /**
     * Loads the signed-in user with their referrals; the tree starts with them shown.
     */
    public void loadRootUser() {
        parent.transport.getReferralUser(true, null, null, new INetworkRequestListener.Builder<IReferralUser>()
                .done((request, user) -> {
                    root = new ReferralInList(0, user);
                    root.children = children(root, user);
                    root.expanded = true;
                    onLoaded();
                })
                .error(this::onError)
                .build());
    }

    public void setRefreshing() {
        refreshing = true;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * A row was tapped: null stands for the tree header, which folds the tree; a user with
     * referrals is expanded or collapsed.
     */
    public void onReferralUserClick(@Nullable ReferralInList user) {
        if (user == null) {
            treeShown = !treeShown;
        } else if (user.user.getDirectReferralsCount() > 0) {
            user.expanded = !user.expanded;
            if (user.expanded && user.children == null) {
                loadChildren(user, false);
            }
        }
        updateList();
    }

    /**
     * Collapses every user below the signed-in one when all are expanded, else expands them all,
     * loading the referrals not yet loaded.
     */
    public void onExpandAllClick() {
        if (root == null) {
            return;
        }
        boolean expand = !root.areAllChildrenExpanded();
        if (expand) {
            root.expanded = true;
        }
        for (ReferralInList child : root.children) {
            setExpanded(child, expand);
        }
        updateList();
    }

    private void setExpanded(ReferralInList user, boolean expanded) {
        if (user.user.getDirectReferralsCount() == 0) {
            return;
        }
        user.expanded = expanded;
        if (user.children != null) {
            for (ReferralInList child : user.children) {
                setExpanded(child, expanded);
            }
        } else if (expanded) {
            loadChildren(user, true);
        }
    }

    private void loadChildren(final ReferralInList user, final boolean expandAll) {
        parent.transport.getReferralUser(true, user.user.getCode(), null, new INetworkRequestListener.Builder<IReferralUser>()
                .done((request, loaded) -> {
                    user.children = children(user, loaded);
                    if (expandAll) {
                        for (ReferralInList child : user.children) {
                            setExpanded(child, true);
                        }
                    }
                    updateList();
                })
                .error((request, e) -> {
                    user.expanded = false;
                    updateList();
                    parent.onNetworkRequestError(request, e);
                })
                .build());
    }

    private static List<ReferralInList> children(ReferralInList user, IReferralUser loaded) {
        List<ReferralInList> children = new ArrayList<>();
        List<ReferralUser> referrals = loaded instanceof ReferralUser ? ((ReferralUser) loaded).getReferrals() : null;
        if (referrals != null) {
            for (ReferralUser referral : referrals) {
                children.add(new ReferralInList(user.level + 1, referral));
            }
        }
        return children;
    }

    private void onLoaded() {
        refreshing = false;
        updateList();
        onRefreshDone.run();
    }

    private void onError(NetworkRequest request, Exception e) {
        refreshing = false;
        onRefreshDone.run();
        parent.onNetworkRequestError(request, e);
    }

    /**
     * Rebuilds the visible rows and redraws the list.
     */
    private void updateList() {
        List<ReferralInList> list = parent.getReferralsList();
        list.clear();
        if (root != null && treeShown) {
            addShown(root, list);
        }
        parent.adapter.notifyDataSetChanged();
    }

    private static void addShown(ReferralInList user, List<ReferralInList> list) {
        list.add(user);
        if (user.expanded && user.children != null) {
            for (ReferralInList child : user.children) {
                addShown(child, list);
            }
        }
    }
}
