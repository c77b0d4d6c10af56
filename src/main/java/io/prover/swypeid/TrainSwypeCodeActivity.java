/*
 * Training screen for swype codes. It builds one GameRootModel and hands it to the camera and
 * training-controls view holders. A hidden on-screen logger is attached to the mission, and a long
 * press on the finish button toggles it. Mission state is saved to and restored from the
 * instance-state Bundle, and the model is registered as a lifecycle observer once everything else
 * is wired.
 */
package io.prover.swypeid;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.crashlytics.android.Crashlytics;

import io.prover.common.v1.transport.auth.AuthManager;
import io.prover.common.view.ScreenLogger;
import io.prover.swypeid.game.model.GameRootModel;
import io.prover.swypeid.viewholder.CameraViewHolder2;
import io.prover.swypeid.viewholder.TrainingControlsViewHolder;

public class TrainSwypeCodeActivity extends AppCompatActivity {
    private GameRootModel swypeIdModel;

    private TrainingControlsViewHolder controls;
    private CameraViewHolder2 cameraHolder;
    private ScreenLogger loggerView;

    private static final String KEY_MISSION_STATE = "mission";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train_swype_code);

        ConstraintLayout contentView = findViewById(R.id.contentRoot);
        // The model is created first because both view holders and the logger wiring take it.
        swypeIdModel = GameRootModel.create(this, this);

        cameraHolder = new CameraViewHolder2(
                (FrameLayout) contentView.findViewById(R.id.cameraContainer),
                this,
                swypeIdModel);

        loggerView = new ScreenLogger(contentView, R.id.buttonFinish, 0);
        // The logger starts hidden; only a long press on the finish button shows it.
        loggerView.setVisible(false);
        swypeIdModel.mission.logger.setView(loggerView);

        controls = new TrainingControlsViewHolder(
                swypeIdModel,
                this,
                contentView);

        View finishBtn = findViewById(R.id.buttonFinish);
        finishBtn.setOnClickListener(v -> finish());
        // Returning true from toggleScreenLog consumes the long press, so the short-click finish()
        // does not also run.
        finishBtn.setOnLongClickListener(this::toggleScreenLog);

        // The mission is restored only when the Bundle holds the key written in
        // onSaveInstanceState, and only after the view holders exist.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_MISSION_STATE)) {
            swypeIdModel.mission.loadInstanceState(savedInstanceState.getBundle(KEY_MISSION_STATE));
        }

        // An IllegalStateException here is swallowed, so failing to tag crash reports never stops
        // the screen from opening.
        try {
            String storedLogin = AuthManager.getInstance(this).getStoredLogin();
            if (storedLogin != null) {
                Crashlytics.setUserEmail(storedLogin);
            }
        } catch (IllegalStateException e) {
        }

        // The observer is added last, so the model receives lifecycle events only after its views
        // and saved state are in place.
        getLifecycle().addObserver(swypeIdModel);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(KEY_MISSION_STATE, swypeIdModel.mission.saveInstanceState());
    }

    private boolean toggleScreenLog(View v) {
        loggerView.toggleVisible();
        return true;
    }
}
