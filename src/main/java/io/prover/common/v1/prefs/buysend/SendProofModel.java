/*
 * Holds the state of a send-tokens form, validates it and pushes results back into
 * SendProofViewHolder. On construction it subscribes to the transport's balance and requests the
 * transfer fee. Fee and balance then drive amount clamping, the minimum-amount and
 * insufficient-funds errors, and the flag passed to fillSendButton. The view holder reports edits
 * through setAmount, setAddress and setPercent. doSend reads the final values back from the view
 * and starts the transfer; on success the balance difference is shown as sent and the balance is
 * re-fetched.
 */
package io.prover.common.v1.prefs.buysend;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.util.Base32;
import io.prover.common.v1.R;
import io.prover.common.v1.digest.Keccak;
import io.prover.common.v1.transport.api2.ErrorHelper;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.model.Coins;
import io.prover.common.v1.transport.model.IBalance;
import io.prover.common.v1.transport.model.IWithdrawTokensFeeInfo;
import io.prover.common.v1.transport.model.IWithdrawTokensReply;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

public class SendProofModel implements LifecycleObserver {

	private final Context context;
	private final SendProofViewHolder viewHolder;

	/**
	 * Null until a fee request succeeds; updateFee, isAllOk and doSend request it again while it
	 * is missing.
	 */
	private IWithdrawTokensFeeInfo feeReply;
	Coins amount;
	String address;
	private IBalance balance;
	String message;

	private final INetworkRequestListener<IWithdrawTokensReply> sendMoneyNEtworkListener = new INetworkRequestListener.Builder<IWithdrawTokensReply>()
			.done(this::onDoneSendMoney)
			.error(this::onErrorSendMoney)
			.build();
	private final INetworkRequestListener<IWithdrawTokensFeeInfo> feeListener = new INetworkRequestListener.Builder<IWithdrawTokensFeeInfo>()
			.done((request, feeReply) -> {
				this.feeReply = feeReply;
			})
			.error(this::onErrorGetFee)
			.build();

	/**
	 * The balance observation follows the owner's lifecycle; the fee request starts at once.
	 */
	public SendProofModel(@NonNull Context context, @NonNull LifecycleOwner lifecycleOwner, @NonNull SendProofViewHolder viewHolder) {
		this.context = context;
		this.viewHolder = viewHolder;

		lifecycleOwner.getLifecycle().addObserver(this);
		ProverTransport.getInstance(context).balance.observe(lifecycleOwner, this::onBalanceUpdate);
		updateFee();
	}

	private void onErrorGetFee(NetworkRequest request, Exception e) {
		Toast.makeText(context, ErrorHelper.getErrorMessage(e, context), Toast.LENGTH_SHORT).show();
	}

	private void onBalanceUpdate(IBalance iBalance) {
		this.balance = iBalance;
	}

	private void updateFee() {
		if(feeReply == null) {
			ProverTransport.getInstance(context).getTransferFee(feeListener);
		}
	}

	/**
	 * Does nothing until a balance arrives. Example: a balance of 1,000,000 at 25% gives 250,000,
	 * with integer division rounding down. At 100% the full balance goes through, so updateAmount
	 * can take the fee off it.
	 */
	void setPercent(int percent) {
		if(balance != null) {
			if(percent == 100) {
				updateAmount(balance.getCoins());
			} else {
				BigInteger percentAmount = this.balance.getCoins().amount.multiply(BigInteger.valueOf(percent)).divide(BigInteger.valueOf(100));
				updateAmount(new Coins(percentAmount, balance.getCoins().divDigits));
			}
		}
	}

	/**
	 * When amount plus fee exceeds the balance and the amount is larger than the fee, the amount
	 * becomes balance minus fee; for example, balance 1,000, fee 50 and amount 1,000 gives 950.
	 * With balance 30, fee 50 and amount 100 the result is -20, which the check below turns into
	 * zero.
	 */
	void updateAmount(Coins amount) {
		if(feeReply != null && balance != null) {
			if(amount.amount.add(feeReply.getFee()).compareTo(balance.getCoins().amount) > 0){
				if(amount.amount.compareTo(feeReply.getFee()) > 0) {
					BigInteger positive = balance.getCoins().amount.subtract(feeReply.getFee());
					amount = new Coins(positive, amount.divDigits);
				}
			}
		}
		if(amount.amount.doubleValue() < 0) {
			amount = Coins.ZERO;
		}
		viewHolder.setAmount(amount);
	}

	private void onDoneSendMoney(NetworkRequest networkRequest, IWithdrawTokensReply iWithdrawTokensReply) {
		// Before minus after includes the fee, so the shown sent value covers both; it is built
		// with 6 as divDigits.
		BigInteger diff = iWithdrawTokensReply.getBalanceBefore().subtract(iWithdrawTokensReply.getBalanceAfter());
		viewHolder.setSent(new Coins(diff, 6));
		ProverTransport.getInstance(context).balance.update(true);
	}

	private void onErrorSendMoney(NetworkRequest networkRequest, Exception e) {
		Toast.makeText(context, ErrorHelper.getErrorMessage(e, context), Toast.LENGTH_SHORT).show();
	}


	/**
	 * A null amount only clears the stored value and leaves the view alone. fromMe forces
	 * re-evaluation even when the amount is unchanged, and only fromMe edits report the
	 * below-minimum error.
	 */
	void setAmount(Coins amount, boolean fromMe) {
		if(amount == null) {
			this.amount = null;
		} else if(fromMe || !amount.equals(this.amount)) {
			this.amount = amount;
			Resources resources = context.getResources();
			if(feeReply != null && amount.amount.compareTo(feeReply.getMinAmount()) < 0 && fromMe) {
				Locale locale = resources.getConfiguration().locale;
				String str = new Coins(feeReply.getMinAmount(), 6).toDecimalString(locale);
				viewHolder.setAmountError(resources.getString(R.string.min_transfer_ammouns_is_s_pf, str));
			} else {
				if(feeReply != null) {
					viewHolder.setFee(new Coins(feeReply.getFee(), 6));
				}
				if(feeReply != null && balance != null) {
					if(amount.amount.add(feeReply.getFee()).compareTo(balance.getCoins().amount) > 0){
						viewHolder.setAmountError(resources.getString(R.string.not_enough_funds));
					}
				}
				viewHolder.fillSendButton(amount, isAllOk());
			}
		}
	}

	/**
	 * Returns false and requests the fee while it is missing. Otherwise it needs an amount at or
	 * above the minimum and a valid address; the balance is not checked here.
	 */
	boolean isAllOk() {
		if(feeReply == null) {
			updateFee();
			return false;
		} else if(this.amount == null) {
			return false;
		} else {
			if(this.amount.amount.compareTo(feeReply.getMinAmount()) < 0) {
				return false;
			}
		}
		return isValidAddress();
	}

	void setMessage(String message) {
		this.message = message;
	}

	/**
	 * The address must not be null. Errors are reported only for fromMe edits: an empty address
	 * gets the required message, any other invalid one gets the not-valid message.
	 */
	void setAddress(String address, boolean fromMe) {
		if(!address.equals(this.address) || fromMe) {
			this.address = address;
			viewHolder.fillSendButton(amount, isAllOk());
		}
		if(fromMe && !isValidAddress()) {
			if(address.length() == 0) {
				viewHolder.setAddressError(context.getString(R.string.address_is_required));
			} else {
				viewHolder.setAddressError(context.getString(R.string.address_is_not_valid));
			}
		}
	}


	boolean isValidAddress() {
		if(this.address == null) {
			return false;
		}
		return isValidNemAddress();
	}

	public boolean isValidNemAddress() {
		if(this.address == null) {
			return false;
		}
		// Dashes are removed and letters are uppercased before decoding.
		String addressInput = this.address.toUpperCase().replaceAll("-", "");

		int length = addressInput.length();
		// 40 Base32 characters are 200 bits, which decode to 25 bytes.
		if(length != 40) {
			return false;
		}

		byte[] decoded;
		try {
			decoded = Base32.decode(addressInput);
		} catch (IllegalArgumentException e){
			return false;
		}

		MessageDigest keccak256;

		keccak256 = new Keccak.Digest256();

		keccak256.reset();
		// The first 21 bytes are hashed. The first 4 digest bytes must equal the last 4 decoded
		// bytes.
		keccak256.update(decoded, 0, 21);
		byte[] digest = keccak256.digest();
		byte[] calculatedChecksum = Arrays.copyOfRange(digest, 0, 4);
		byte[] storedChecksum = Arrays.copyOfRange(decoded, 21, 25);
		return Arrays.equals(storedChecksum, calculatedChecksum);
	}

	public void verifyWithServer() {

	}

	/**
	 * Without a fee this only requests one, so the user has to send again. Amount and address are
	 * re-read from the view, and a zero amount or an empty address sends nothing. An empty message
	 * shows an alert unless forceEmailMessage is set.
	 */
	void doSend(boolean forceEmailMessage) {
		if(feeReply == null) {
			updateFee();
		} else {
			amount = viewHolder.getAmount(true);
			address = viewHolder.getAddress(true);

			if(amount == null || amount.amount.equals(BigInteger.ZERO) || address.length() == 0) {
				// do not send
			} else {
				message = viewHolder.getMessage();
				if(message.length() == 0 && !forceEmailMessage) {
					viewHolder.showEmptyMessageAlert();
				} else {
					ProverTransport.getInstance(context).doMoneyTransfer(address, message, amount.amount, sendMoneyNEtworkListener);
				}
			}
		}
	}

}
