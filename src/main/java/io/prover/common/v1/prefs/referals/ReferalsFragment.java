/*
 * Shows either the referrals list or a sign-in button, choosing again on every resume from whether
 * the transport holds a session. The sign-in intent travels in the fragment arguments: newInstance
 * sets it and the button reads it when tapped. The model and its adapter are made on the first
 * signed-in resume after a view is created, and later resumes only ask that model to refresh.
 */
package io.prover.common.v1.prefs.referals;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.prover.common.v1.R;
import io.prover.common.v1.prefs.referals.model.ReferralsModel;
import io.prover.common.v1.transport.api2.ProverTransport;

/**
 * Shows the referrals list to a signed-in user, else a button to the sign-in screen. The list is
 * loaded when first shown and refreshed each time the page comes back.
 */
public class ReferalsFragment extends Fragment {
    private static final String ARG_LOGIN_INTENT = "loginIntent";

    private RecyclerView list;
    private View signInButton;
    private ReferralsModel model;

    static ReferalsFragment newInstance(Intent loginIntent) {
        ReferalsFragment fragment = new ReferalsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_LOGIN_INTENT, loginIntent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_referrals, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list = view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(view.getContext()));
        signInButton = view.findViewById(R.id.signInButton);
        // The intent is read from the arguments on each tap, so it is still there after the
        // fragment is recreated from saved state.
        signInButton.setOnClickListener(v -> startActivity((Intent) requireArguments().getParcelable(ARG_LOGIN_INTENT)));
    }

    @Override
    public void onDestroyView() {
        // Dropping the model makes the next onResume build a new adapter for the new list view,
        // rather than refreshing one tied to the old view.
        model = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean signedIn = ProverTransport.getInstance(requireContext()).getSession() != null;
        signInButton.setVisibility(signedIn ? View.GONE : View.VISIBLE);
        list.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        // When signed out, the list stays hidden and no model is made or refreshed.
        if (!signedIn) {
            return;
        }
        if (model == null) {
            ReferralsRecyclerViewAdapter adapter = new ReferralsRecyclerViewAdapter();
            model = new ReferralsModel(requireContext(), requireView(), adapter, null);
            adapter.setModel(model);
            list.setAdapter(adapter);
        } else {
            model.refresh();
        }
    }
}
