/*
 * Supplies two fixed pages for a verification result, a status page and a timing-and-message page,
 * both bound to the same reply. A position maps to a layout id, the layout id picks the holder
 * class, and the holder's type picks which setter binds it. All three switches must list the same
 * layouts.
 */
package io.prover.swypeid.gallery.check;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.prover.common.v1.transport.api2.verification.responce.VerificationResultReply;
import io.prover.common.view.TypedViewHolder;
import io.prover.swypeid.R;

public class VerificationResultPagerAdapter extends RecyclerView.Adapter<TypedViewHolder> {
    private final VerificationResultReply result;
    private final VerificationResultViewHolderPage1.OnRefreshButtonClickListener onRefreshButtonClickListener;

    VerificationResultPagerAdapter(
            VerificationResultReply result,
            VerificationResultViewHolderPage1.OnRefreshButtonClickListener onRefreshButtonClickListener
    ) {
        this.result = result;
        this.onRefreshButtonClickListener = onRefreshButtonClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        // Only positions 0 and 1 exist, and getItemCount keeps both RecyclerView and the ViewPager
        // wrapper inside that range.
        switch (position) {
            case 0:
                return R.layout.verify_details_page1;
            case 1:
                return R.layout.verify_details_page2;
            default:
                throw new IllegalArgumentException("Not implemented for: " + position);
        }
    }

    @NonNull
    @Override
    public TypedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is the layout id returned by getItemViewType. The refresh listener goes only to
        // the first page, the one that holds the cached-status view.
        switch (viewType) {
            case R.layout.verify_details_page1:
                return new VerificationResultViewHolderPage1(parent, onRefreshButtonClickListener);
            case R.layout.verify_details_page2:
                return new VerificationResultViewHolderPage2(parent);
            default:
                throw new IllegalArgumentException("Not implemented for: " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull TypedViewHolder holder, int position) {
        // holder.type is the type each page holder passes to its superclass, which here is its own
        // layout id. That is why the cast in each branch matches the class created for that id.
        switch (holder.type) {
            case R.layout.verify_details_page1:
                ((VerificationResultViewHolderPage1) holder).setVerificationResult(result);
                break;
            case R.layout.verify_details_page2:
                ((VerificationResultViewHolderPage2) holder).setVerificationResult(result);
                break;
            default:
                throw new IllegalArgumentException("Not implemented for: " + holder.type);
        }
    }

    @Override
    public int getItemCount() {
        return 2; // page1 and page2
    }
}
