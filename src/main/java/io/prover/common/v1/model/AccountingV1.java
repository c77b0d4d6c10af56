package io.prover.common.v1.model;

import androidx.lifecycle.LifecycleOwner;

import io.prover.common.model.IAccounting;
import io.prover.common.transport.keeper.LiveNetworkDataKeeper;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.model.IBalance;
import io.prover.common.v1.transport.model.IOffer;

/**
 * The main screen's accounting: the user's balance and the swype code offer its price comes from.
 * The last balance heard of is kept, so the check still works after the balance's own value has
 * timed out.
 */
public class AccountingV1 implements IAccounting {
    public final LiveNetworkDataKeeper<IBalance> balance;
    public final OfferStorage offerStorage = new OfferStorage();
    public final Offers offers;
    private IBalance lastBalance;

    public AccountingV1(ProverTransport transport, LifecycleOwner lifecycleOwner) {
        this.balance = transport.balance;
        this.offers = new Offers(transport, offerStorage);
        balance.observe(lifecycleOwner, value -> {
            if (value != null) {
                lastBalance = value;
            }
        });
    }

    /**
     * The balance must cover the offer's whole price; equal is enough.
     */
    @Override
    public boolean isBalanceEnoughForMainTask() {
        IOffer offer = offers.getSwypeCodeOffer();
        return lastBalance != null && offer != null && offer.maxPrice() != null
                && lastBalance.getCoins().compareTo(offer.maxPrice()) >= 0;
    }

    /**
     * Reads the balance again and asks for an offer if there is none.
     */
    @Override
    public void setBeReadyToStart(boolean ready) {
        if (ready) {
            balance.update(true);
            offers.getSwypeCodeOffer();
        }
    }

    @Override
    public void setBeReadyToWork(boolean ready) {
        if (ready) {
            balance.update(false);
        }
        offers.setKeepFresh(ready);
    }

    @Override
    public boolean isReadyForMainTask() {
        return lastBalance != null && offers.getSwypeCodeOffer() != null;
    }
}
