/*
 * Lists token packs to buy by combining Google Play product details with the Prover server's
 * product info in a RecyclerView. Play details arrive through the billing controller's LiveData
 * and onSkuDetailsResponse. Server data arrives through the transport's network callbacks. Each
 * result is handed to the adapter, which builds product rows only once it holds both. onResume
 * reloads both sources every time the fragment resumes. Tapping a pack starts a billing purchase,
 * and the send button expands into a send view that the list scrolls to and that collapses again
 * when the list is scrolled back to the top.
 */
package io.prover.common.v1.prefs.buysend;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import io.prover.common.transport.base.INetworkRequestBasicListener;
import io.prover.common.transport.base.INetworkRequestErrorListener;
import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.v1.R;
import io.prover.common.v1.billing.BillingController;
import io.prover.common.v1.transport.api2.ErrorHelper;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.model.IProverInAppSkuInfo;
import io.prover.common.v1.utils.DividerFilterItemDecoration;

import java.util.List;

public class BuyProofFragment extends Fragment implements SkuDetailsResponseListener, INetworkRequestBasicListener<List<IProverInAppSkuInfo>>, INetworkRequestErrorListener {

    private BuyProofRecyclerViewAdapter adapter;

    private RecyclerView recyclerView;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_buy_proof, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.recyclerView = view.findViewById(R.id.list);
        Context context = this.recyclerView.getContext();
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.recyclerView.getContext()));
        // The fragment is the adapter's lifecycle owner, and two method references serve as its
        // buy listener and send-button click listener.
        this.adapter = new BuyProofRecyclerViewAdapter(BuyProofFragment.this, BuyProofFragment.this::onRequestBuyProof, BuyProofFragment.this::onSendTokensButtonClick);
        this.recyclerView.setAdapter(BuyProofFragment.this.adapter);
        DividerFilterItemDecoration decoration = new DividerFilterItemDecoration(context, LinearLayout.VERTICAL);
        decoration.setDrawable(ContextCompat.getDrawable(context, R.drawable.buy_item_divider));
        this.recyclerView.addItemDecoration(decoration);

        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When scrolling stops and the list cannot scroll further up, meaning it is at the
                // top, an expanded send view is collapsed back into its button.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (!recyclerView.canScrollVertically(-1)) {
                        if (BuyProofFragment.this.adapter.isShowingSendPfView()) {
                            BuyProofFragment.this.adapter.showSendPfButton();
                        }
                    }
                }
            }
        });

        // Observed for the fragment's lifecycle; null lists from this LiveData are dropped in
        // onGotSkuDetails.
        BillingController.INSTANCE.getSkuDetailsLiveData().observe(BuyProofFragment.this, BuyProofFragment.this::onGotSkuDetails);
    }

    private void onSendTokensButtonClick(View view) {
        if (null != this.recyclerView && null != this.adapter) {
            // Scrolls only when the last row has actually switched from button to send view,
            // posting the scroll 100 ms after the adapter change.
            if (this.adapter.showSendPfView()) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // The last position is the send view row, because the adapter keeps that
                    // marker at the end of its list.
                    this.recyclerView.smoothScrollToPosition(this.adapter.getItemCount() - 1);
                }, 100);
            }
        }
    }

    @MainThread
    private void onGotSkuDetails(@Nullable List<SkuDetails> list) {
        if (null != list) {
            if (null != adapter) {
                adapter.setGooglePlayData(list);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads billing data each resume; the product details come back through the LiveData
        // observed in onViewCreated.
        BillingController.INSTANCE.loadData(getActivity());
        // The result reaches onNetworkRequestDone or, on failure, onNetworkRequestError.
        ProverTransport.getInstance(getActivity()).getInAppProductsInfo(BuyProofFragment.this);

    }

    @Override
    public void onSkuDetailsResponse(int i, List<SkuDetails> list) {
        if (null != adapter) {
            adapter.setGooglePlayData(list);
        }
    }

    @Override
    public void onNetworkRequestDone(NetworkRequest request, List<IProverInAppSkuInfo> result) {
        if (null != adapter) {
            adapter.setProverServerData(result);
        }
    }

    @Override
    public void onNetworkRequestError(NetworkRequest request, Exception error) {
        // The error toast is shown only while the fragment is attached to an activity.
        FragmentActivity activity = getActivity();
        if (null != activity) {
            Toast.makeText(activity, ErrorHelper.getErrorMessage(error, activity), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Implemented by the onRequestBuyProof method reference passed to the adapter, which hands it
     * on to the product view holders.
     */
    public interface BuyProofListener {
        public void onRequestBuyProof(BuyProofItem buyProofItem);
    }

    public void onRequestBuyProof(BuyProofItem item) {
        FragmentActivity activity = getActivity();
        if (null != activity) {
            // Starts the billing purchase flow for the Play product paired with the tapped row.
            BillingController.INSTANCE.purchase(activity, item.googlePlayData);
        }
    }

}
