package io.prover.swypeid.help;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.prover.common.v1.auth.IHelperPage;
import io.prover.swypeid.R;
import io.prover.swypeid.TrainSwypeCodeActivity;

/**
 * The app's help page (AuthActivity's Help page): how the app's screens work, and the way into
 * the swype code training.
 */
public class SwypeIdHelperPage implements IHelperPage {
    @Override
    public View createView(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.swypeid_help, parent, false);
        view.findViewById(R.id.trainSwypeCodeButton).setOnClickListener(v -> {
            Context context = v.getContext();
            context.startActivity(new Intent(context, TrainSwypeCodeActivity.class));
        });
        return view;
    }
}
