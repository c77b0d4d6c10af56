/*
 * Caches one fee estimate for the current (order type, QR code) pair and refreshes it through
 * EnterpriseTransportModel.estimateFee. setRequest records the pair and clears the fee when the
 * pair changed. forceUpdateFee sends a request for the pair as it stands at that moment, and its
 * callbacks compare that captured pair with the current one. Only answers for the latest pair
 * update fee and reach the listeners. State is kept in plain fields with no locking; the callbacks
 * arrive through INetworkRequestListener, whose events NetworkRequest delivers on the main thread.
 */
package io.prover.common.enterprise.model;

import io.prover.common.enterprise.transport.EnterpriseTransportModel;
import io.prover.common.enterprise.transport.response.FeeEstimate;
import io.prover.common.transport.OrderType;
import io.prover.common.transport.base.INetworkRequestListener;

/**
 * Keeps the fee estimate of the order last asked about; an answer to an older question is
 * dropped.
 */
public class FeeEstimateKeeper {

    private final EnterpriseTransportModel transport;
    private final EnterpriseTransportModel.OnGotEstimateFeeListener feeListener;
    private final EnterpriseTransportModel.OnGetFeeErrorListener errorListener;

    private OrderType orderType;
    private String qrCode;
    private FeeEstimate fee;

    public FeeEstimateKeeper(EnterpriseTransportModel transport,
                             EnterpriseTransportModel.OnGotEstimateFeeListener feeListener,
                             EnterpriseTransportModel.OnGetFeeErrorListener errorListener) {
        this.transport = transport;
        this.feeListener = feeListener;
        this.errorListener = errorListener;
    }

    /**
     * Asks for the fee unless it is known for this very order.
     */
    public void setRequest(OrderType orderType, String qrCode) {
        // A cached fee is reused only when it exists and both keys match. orderType is compared by
        // identity, which is enough for enum constants, and qrCode through equal(), so two nulls
        // count as a match.
        if (fee != null && orderType == this.orderType && equal(qrCode, this.qrCode)) {
            return;
        }
        this.orderType = orderType;
        this.qrCode = qrCode;
        // Cleared before the request, so getFee() returns null until the answer for the new pair
        // arrives; with a null orderType no request is sent and fee stays null.
        fee = null;
        forceUpdateFee();
    }

    public FeeEstimate getFee() {
        return fee;
    }

    public void forceUpdateFee() {
        // Captured copies that the callbacks compare with the fields when the answer comes.
        // Example: setRequest(QrCode, "a") then setRequest(QrCode, "b"); a late answer for "a"
        // fails the check and is dropped.
        final OrderType orderType = this.orderType;
        final String qrCode = this.qrCode;
        // Nothing is sent until setRequest has given an order type.
        if (orderType == null) {
            return;
        }
        transport.estimateFee(orderType, qrCode, new INetworkRequestListener.Builder<FeeEstimate>()
                .done((request, fee) -> {
                    if (orderType == this.orderType && equal(qrCode, this.qrCode)) {
                        this.fee = fee;
                        feeListener.onGotFeeEstimate(orderType, fee);
                    }
                })
                .error((request, e) -> {
                    // Errors for a stale pair are dropped as well; fee keeps its value, which is
                    // null after a pair change.
                    if (orderType == this.orderType && equal(qrCode, this.qrCode)) {
                        errorListener.onGetFeeError(e);
                    }
                })
                .build());
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
