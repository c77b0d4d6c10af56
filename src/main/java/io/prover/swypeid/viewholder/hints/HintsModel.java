/*
 * Turns events from the camera, detector, templates pager, transport and accounting into hint
 * actions on one `HintsViewHolder`. Each action queues a `Hints` entry, shows one at high
 * priority, hides or clears hints, or unlocks slots. All listeners are registered in the
 * constructor. The holder is also a lifecycle observer, so on ON_START it clears the queue and
 * cancels hints. Most handlers check mission state first, such as high protection, template pager
 * visibility or video confirmation, before choosing a hint.
 */
package io.prover.swypeid.viewholder.hints;

import android.os.Handler;
import android.os.Looper;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import io.prover.common.transport.IOrderData;
import io.prover.common.transport.OrderType;
import io.prover.common.v1.transport.model.IBalance;
import io.prover.common.v1.transport.model.IOffer;
import io.prover.swypeid.detector.DetectionStateChange;
import io.prover.swypeid.model.ISwypeCode;
import io.prover.swypeid.model.StopVideoRecordingInfo;
import io.prover.swypeid.model.SwypeIdMission;
import io.prover.swypeid.model.SwypeIdRootModel;

import static io.prover.swypeid.viewholder.hints.Hints.*;

public class HintsModel implements LifecycleObserver {

    /**
     * Used only to delay the no-hint failure message on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final HintsViewHolder hintsViewHolder;

    private final SwypeIdRootModel rootModel;

    private final SwypeIdMission mission;

    public HintsModel(ConstraintLayout root, SwypeIdRootModel rootModel, LifecycleOwner lifecycleOwner) {

        this.mission = rootModel.mission;
        this.rootModel = rootModel;

        hintsViewHolder = new HintsViewHolder(root);

        mission.camera.onRecordingStop.add(this::onRecordingStop);
        mission.detector.swypeCodeSet.add(this::onSwypeCodeSet);
        mission.detector.detectionState.add(this::onDetectionStateChange);
        mission.postprocessingListener.add(this::onPostprocessingStartedListener);
        mission.videoPostedToBlockchainListener.add(this::onVideoPostedToBlockchain);
        // A completed file-hash order always shows `FileHashAddedToBlockchain`; the order details
        // are not used.
        rootModel.transport.onPostFileOrderComplete.add( (order, file, fileHash) -> showHint(FileHashAddedToBlockchain));
        rootModel.transport.onOrderRequestFailed.add(this::onOrderRequestError);
        // The balance is observed through the lifecycle owner, and offer updates also recheck it,
        // because the check needs both a balance and an offer.
        rootModel.accounting.balance.observe(lifecycleOwner, message -> checkBalanceIsEnough() );
        rootModel.accounting.offerStorage.onOffersUpdated.add( offers -> checkBalanceIsEnough() );
        mission.templates.onTemplatePageChange.add(this::onTemplatePagerPageChaned);
        mission.camera.onSwitchingCameraListener.add( () -> showHint(SwitchingCamera));

        // Registering here is what lets `onActivityStart` receive ON_START.
        lifecycleOwner.getLifecycle().addObserver(this);
    }

    private void setSlotsLocked(boolean locked) {
        hintsViewHolder.setSlotsLocked(6, locked);
    }

    private void showHint(Hints hint) {
        hintsViewHolder.addHint(hint.object());
    }

    private void onRecordingStop(StopVideoRecordingInfo info) {
        hintsViewHolder.hideHints(7);
        setSlotsLocked(false);

        // Only recordings longer than 2000 ms that are not being sent get the warning. A 2500 ms
        // unsent recording shows it, and a 1500 ms one does not.
        if (!info.isSendingVideo && info.durationMs > 2000) {
            showHint(VideoNotConfirmed);
        }
    }

    private void onSwypeCodeSet(ISwypeCode userCode, ISwypeCode detectedCode, Integer error) {
        // The circular-motion hints appear only in high protection mode and only while the
        // template pager is hidden.
        if (!mission.templates.isTemplatePagerVisible() && mission.isHighProtection()) {
            showHint(MakeCircular);
            showHint(MakeCircularText);
        }
    }

    private void onDetectionStateChange(DetectionStateChange state) {

        switch (state.event) {
            case FailedSwypeCode:
                setSlotsLocked(false);
                hintsViewHolder.hideHints(7);
                // Note: this check tests `shouldShowTemplatesPager()`, whereas `onSwypeCodeSet`
                // tests pager visibility.
                if (!mission.templates.shouldShowTemplatesPager() && mission.isHighProtection()) {
                    showHint(SwypeCodeFailed);
                    // This check avoids queueing the text hint again when it is already held.
                    if (!hintsViewHolder.containsHint(Hints.MakeCircularText))
                        showHint(MakeCircularText);
                } else
                    handler.postDelayed( ()-> showHint(SwypeCodeFailedNoHint), 1000);
                // Returning here skips the low contrast check below for failed codes.
                return;
            case CompletedSwypeCode:
                setSlotsLocked(false);
                hintsViewHolder.hideHints(7);
                showHint(AllDone);
                break;
            case CircleDetected:
                setSlotsLocked(false);
                // The queue is cleared before hiding, so hints waiting to appear are dropped when
                // a circle is found.
                hintsViewHolder.clearHintQueue();
                hintsViewHolder.hideHints(6);
                Hint currentHint = hintsViewHolder.getHint(1);

                // Only the circular-text hint is removed from this slot; any other hint there
                // stays.
                if (currentHint != null && currentHint.hint == Hints.MakeCircularText) {
                    hintsViewHolder.hideHints(1);
                }

                showHint(DoSwypeStep);

                break;
        }

        // show the low contrast hint while the detector reports it, hide it otherwise
        Hint luminosityHint = hintsViewHolder.getHint(1);
        if (state.state.message == 1) {
            // An empty slot takes the low contrast hint normally; a different hint there is
            // displaced through `showHighPriority`.
            if (luminosityHint == null) {
                showHint(LowContrast);
            } else if (luminosityHint.hint != LowContrast)
                hintsViewHolder.showHighPriority(LowContrast.object());
        } else if (luminosityHint != null && luminosityHint.hint == LowContrast) {
            // The slot is hidden only when it holds the low contrast hint, so other hints survive
            // a normal-contrast report.
            hintsViewHolder.hideHints(1);
        }
    }

    private void onPostprocessingStartedListener() {
        showHint(CalculatingVideoHash);
    }

    private void onVideoPostedToBlockchain(boolean isPosting) {
        showHint(VideoHashPosted);
    }

    private void checkBalanceIsEnough() {

        IBalance balance = rootModel.accounting.balance.getValue();
        IOffer offer = rootModel.accounting.offers.getSwypeCodeOffer();
        // Either value missing means the check cannot run yet, so nothing changes.
        if (balance == null || offer == null)
            return;

        // For example, 5 coins against a max price of 10 shows `NoMoney`. With 10 or more coins,
        // an existing `NoMoney` hint is hidden.
        if (balance.getCoins().compareTo(offer.maxPrice()) < 0) {
            showHint(NoMoney);
        } else {
            Hint noMoneyHint = hintsViewHolder.getHint(2);
            if (noMoneyHint != null && noMoneyHint.hint == NoMoney)
                hintsViewHolder.hideHints(2);
        }
    }

    private void onOrderRequestError(OrderType orderType, int status, IOrderData data, Exception exception) {
        // Failures of other order types produce no hint.
        if (orderType == OrderType.FileHash) {
            showHint(Hints.ErrorPostingHash);
        }
    }

    private void onTemplatePagerPageChaned(int oldPosition, int newPosition) {

        // Only a step forward by exactly one page counts: 2 to 3 shows the hint, while 3 to 2 or 1
        // to 3 does not.
        if (oldPosition + 1 == newPosition
                && !mission.detector.isVideoConfirmed()
                && mission.isHighProtection()) {
            showHint(MakeCircular);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onActivityStart() {
        // Queued hints are dropped before the visible ones are cancelled.
        hintsViewHolder.clearHintQueue();
        hintsViewHolder.cancelHints(7);
    }
}
