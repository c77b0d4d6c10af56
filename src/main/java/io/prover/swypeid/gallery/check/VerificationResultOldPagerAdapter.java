/*
 * Shows the two verification pages in a ViewPager by delegating to a
 * VerificationResultPagerAdapter. Each page is created and bound on demand in instantiateItem,
 * added to the container, and the holder itself is returned as the page key. isViewFromObject
 * matches a key to its view through the holder's itemView, and destroyItem removes that view
 * again. Holders are not reused, so every instantiation builds a fresh view.
 */
package io.prover.swypeid.gallery.check;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import io.prover.common.v1.transport.api2.verification.responce.VerificationResultReply;
import io.prover.common.view.TypedViewHolder;

public class VerificationResultOldPagerAdapter extends PagerAdapter {
    private final VerificationResultPagerAdapter recyclerAdapter;

    public VerificationResultOldPagerAdapter(
            VerificationResultReply verificationResult,
            VerificationResultViewHolderPage1.OnRefreshButtonClickListener refreshButtonClickListener
    ) {
        // Pages are built by the RecyclerView adapter and shown through this PagerAdapter
        this.recyclerAdapter = new VerificationResultPagerAdapter(verificationResult, refreshButtonClickListener);
    }

    @Override
    public int getCount() {
        return recyclerAdapter.getItemCount();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // A view belongs to a key only if the key is a holder whose itemView is that same view.
        return o instanceof TypedViewHolder && ((TypedViewHolder) o).itemView == view;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        TypedViewHolder holder = recyclerAdapter.onCreateViewHolder(container, recyclerAdapter.getItemViewType(position));
        recyclerAdapter.onBindViewHolder(holder, position);
        container.addView(holder.itemView);
        return holder;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        if (object instanceof TypedViewHolder) {
            container.removeView(((TypedViewHolder) object).itemView);
        } else {
            super.destroyItem(container, position, object);
        }
    }
}
