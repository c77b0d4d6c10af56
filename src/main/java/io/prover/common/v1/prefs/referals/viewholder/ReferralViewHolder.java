/*
 * Binds one row of the referral tree in one of three forms. It can be a header for the tree root
 * with the total count, a level-0 entry showing the stored login with an expand-all/collapse-all
 * control, or a deeper entry with dot marks for its level, a masked e-mail and its direct referral
 * count. Row and icon clicks go to ReferralsTreeModel. Right after each click, updateFoldState
 * redraws the icon and counter text from the entry's current expanded state.
 */
package io.prover.common.v1.prefs.referals.viewholder;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import io.prover.common.util.ThrottleClick;
import io.prover.common.v1.R;
import io.prover.common.v1.prefs.referals.model.ReferralInList;
import io.prover.common.v1.prefs.referals.model.ReferralsTreeModel;
import io.prover.common.v1.transport.auth.AuthManager;
import io.prover.common.v1.transport.model.IReferralUser;
import io.prover.common.view.TypedViewHolder;

import java.util.Locale;

public class ReferralViewHolder extends TypedViewHolder {
    private final TextView counterView;
    private final TextView marks;
    private final TextView emailView;
    private final ImageView collapseIcon;

    private final ReferralsTreeModel model;
    /**
     * Null while the row shows the tree-root header, which makes updateFoldState do nothing.
     */
    private ReferralInList user;

    public ReferralViewHolder(
        @NonNull ViewGroup viewGroup,
        int viewType,
        @NonNull ReferralsTreeModel model
    ) {
        super(viewGroup, R.layout.p_referral, viewType);

        this.model = model;

        this.marks = (TextView) itemView.findViewById(R.id.marks);
        this.emailView = (TextView) itemView.findViewById(R.id.emailView);
        this.counterView = (TextView) itemView.findViewById(R.id.counterView);
        this.collapseIcon = (ImageView) itemView.findViewById(R.id.collapseIcon);

        // user has clicked on the opening or collapsing icon etc.
        collapseIcon.setOnClickListener(new ThrottleClick(this::onCollapseIconClick));

        // the whole item has been clicked
        itemView.setOnClickListener(new ThrottleClick(v -> {
            model.onReferralUserClick(user);
            // Redraws immediately after the model call, so it reflects whatever expanded state the
            // model has set by then.
            updateFoldState();
        }));
    }

    private void onCollapseIconClick(View view) {
        // Level 0 or below toggles every branch at once, and deeper rows toggle only their own
        // branch.
        if (user != null && user.level <= 0) {
            model.onExpandAllClick();
        } else {
            model.onReferralUserClick(user);
        }
        updateFoldState();
    }

    public void setShowReferralTreeRoot(@NonNull IReferralUser user) {
        // Clearing the entry keeps updateFoldState from overwriting the chevron set below when
        // this holder is reused as the header.
        this.user = null;
        final Resources res = itemView.getResources();
        final Locale primaryLocale = res.getConfiguration().locale;

        // hides level marks
        marks.setVisibility(View.GONE);

        // Referral tree
        emailView.setText(R.string.referral_tree);

        // counter
        counterView.setText(String.format(primaryLocale, "%d", user.getTotalReferralsCount()));
        counterView.setTextColor(res.getColor(R.color.almostBlack));
        counterView.setVisibility(View.VISIBLE);

        // icons
        collapseIcon.setImageResource(R.drawable.ic_chevron_right);
        // The chevron depends on direct referrals, while the counter shows the total.
        if (user.getDirectReferralsCount() > 0) {
            collapseIcon.setVisibility(View.VISIBLE);
        } else {
            collapseIcon.setVisibility(View.GONE);
        }
    }

    public void setUser(
        @NonNull final ReferralInList user
    ) {
        this.user = user;
        final Resources res = itemView.getResources();
        final Locale primaryLocale = res.getConfiguration().locale;

        if (user.level == 0) {
            // The level-0 entry is labelled with the login stored by AuthManager, not with data
            // from the entry.
            final String email = AuthManager.getInstance(itemView.getContext()).getStoredLogin();
            emailView.setText(email);

            // hides marks for root
            marks.setVisibility(View.GONE);

            // counter
            counterView.setTextColor(res.getColor(R.color.almostBlack));

            // counter: shows and toggles expand all / collapse all
            updateFoldState();
            // For level 0 the counter shows expand-all or collapse-all text and acts as a second
            // toggle next to the icon.
            counterView.setOnClickListener(new ThrottleClick(this::onCollapseIconClick));
        } else {
            // Cleared because holders are recycled and an earlier level-0 binding may have left a
            // click listener on the counter.
            counterView.setOnClickListener(null);

            // build
            final StringBuilder marksBuf = new StringBuilder(user.level * 2);
            for (int i = 0; i < user.level; ++i) {
                marksBuf.append('●');
                marksBuf.append(" ");
            }
            // Drops the trailing space, e.g. level 2 builds "● ● " and ends as "● ●".
            marksBuf.replace(marksBuf.length() - 1, marksBuf.length(), "");
            marks.setText(marksBuf);
            marks.setVisibility(View.VISIBLE);

            // email
            emailView.setText(user.user.getEmailMasked());

            // counter
            counterView.setTextColor(0xffd8d8d8);
            counterView.setText(String.format(primaryLocale, "%d", user.user.getDirectReferralsCount()));

            updateFoldState();
        }

        // icons
        if (user.user.getDirectReferralsCount() == 0) {
            collapseIcon.setVisibility(View.GONE);
            counterView.setVisibility(View.GONE);
        } else {
            collapseIcon.setVisibility(View.VISIBLE);
            counterView.setVisibility(View.VISIBLE);
        }
    }

    private void updateFoldState() {
        if (user != null) {
            // Deeper rows show an arrow for their own expanded flag, while the level-0 row shows
            // text and icon for whether all children are expanded.
            if (user.level > 0) {
                // icon
                collapseIcon.setImageResource(user.expanded
                    ? R.drawable.ic_arrow_drop_down
                    : R.drawable.ic_arrow_drop_right);
            } else if (user.areAllChildrenExpanded()) {
                // text
                counterView.setText(R.string.collapse_all);

                // icon
                collapseIcon.setImageResource(R.drawable.ic_unfold_less);
            } else {
                // text
                counterView.setText(R.string.expand_all);

                // icon
                collapseIcon.setImageResource(R.drawable.ic_unfold_more);
            }
        }
    }
}
