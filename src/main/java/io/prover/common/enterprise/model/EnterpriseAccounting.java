/*
 * Bridges the enterprise transport model to the IAccounting interface by caching the account
 * balance and fee estimates and posting their updates to listener lists. The constructor registers
 * this object with the transport, then builds a balance keeper that loads through the transport's
 * updateBalance and a fee-estimate keeper created by the transport, each feeding its matching
 * listener list. Switching ready-to-work on triggers a forced balance refresh and a fee estimate
 * chosen by the current order type. The mutable orderType field decides which estimate that switch
 * requests.
 */
package io.prover.common.enterprise.model;

import android.os.Handler;
import android.os.Looper;

import io.prover.common.enterprise.transport.EnterpriseTransportModel;
import io.prover.common.enterprise.transport.response.EnterpriseBalance;
import io.prover.common.enterprise.transport.response.FeeEstimate;
import io.prover.common.model.IAccounting;
import io.prover.common.model.ListenerList1;
import io.prover.common.model.ListenerList2;
import io.prover.common.transport.OrderType;
import io.prover.common.transport.keeper.ISimpleItemKeeper;
import io.prover.common.transport.keeper.SimpleItemKeeper;

public class EnterpriseAccounting implements IAccounting {

    /**
     * Built on the main looper and handed to all three listener lists below for posting their
     * events.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /* events */
    public final ListenerList1<EnterpriseTransportModel.OnBalanceUpdateListener, EnterpriseBalance>
            onBalanceUpdateListener =
            new ListenerList1<>(handler, EnterpriseTransportModel.OnBalanceUpdateListener::onBalanceUpdate);

    public final ListenerList2<EnterpriseTransportModel.OnGotEstimateFeeListener, OrderType, FeeEstimate>
            onFeeEstimateUpdateListener = new ListenerList2<>(handler, EnterpriseTransportModel.OnGotEstimateFeeListener::onGotFeeEstimate);

    public final ListenerList1<EnterpriseTransportModel.OnGetFeeErrorListener, Exception> onGetFeeErrorListener =
            new ListenerList1<>(handler, EnterpriseTransportModel.OnGetFeeErrorListener::onGetFeeError);

    /* data */
    private final EnterpriseTransportModel transportModel;
    private final ISimpleItemKeeper<EnterpriseBalance> balanceKeeper;
    private final FeeEstimateKeeper feeEstimateKeeper;
    private OrderType orderType;

    public EnterpriseAccounting(EnterpriseTransportModel transportModel,
                                OrderType orderType) {
        this.transportModel = transportModel;
        this.orderType = orderType;

        // Done before either keeper is built, so the transport already holds this instance when
        // createEstimateKeeper is called.
        transportModel.setAccounting(this);

        // balance is cached for five minutes
        balanceKeeper = new SimpleItemKeeper<>(300000L, transportModel::updateBalance);
        balanceKeeper.addListener(onBalanceUpdateListener::postNotifyEvent);

        feeEstimateKeeper = transportModel.createEstimateKeeper(
                onFeeEstimateUpdateListener::postNotifyEvent,
                onGetFeeErrorListener::postNotifyEvent);
    }

    @Override
    public boolean isReadyForMainTask() {
        return true;
    }

    @Override
    public boolean isBalanceEnoughForMainTask() {
        return true;
    }

    @Override
    public void setBeReadyToStart(boolean value) {
    }

    @Override
    public void setBeReadyToWork(boolean value) {
        // Only true acts: it forces a balance fetch, then requests an estimate; false does
        // nothing.
        if (value) {
            updateBalance(true);
            if (orderType == OrderType.QrCode) {
                // An empty code is sent here; a later estimateQrCodeFee call replaces this
                // request.
                estimateQrCodeFee("");
            } else {
                estimateSwypeIdFee();
            }
        }
    }

    public EnterpriseBalance getBalance() {
        return balanceKeeper.getValue();
    }

    public void updateBalance(boolean force) {
        balanceKeeper.requestValue(null, force);
    }

    public void estimateSwypeIdFee() {
        // Uses the current orderType rather than a fixed type, with no code, and then asks for the
        // balance with force off, leaving any refetch to the keeper.
        feeEstimateKeeper.setRequest(orderType, null);
        updateBalance(false);
    }

    public void estimateQrCodeFee(String qrCode) {
        feeEstimateKeeper.setRequest(OrderType.QrCode, qrCode);
        updateBalance(false);
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public void setOrderType(OrderType orderType) {
        this.orderType = orderType;
    }

    public FeeEstimate getFeeEstimate() {
        return feeEstimateKeeper.getFee();
    }

    public void updateFeeEstimate(boolean force) {
        // Forcing has the keeper fetch again; otherwise the cached fee is re-posted under its own
        // orderType, and nothing is sent while no estimate exists yet.
        if (force) {
            feeEstimateKeeper.forceUpdateFee();
        } else {
            FeeEstimate fee = feeEstimateKeeper.getFee();
            if (fee != null) {
                onFeeEstimateUpdateListener.postNotifyEvent(fee.orderType, fee);
            }
        }
    }
}
