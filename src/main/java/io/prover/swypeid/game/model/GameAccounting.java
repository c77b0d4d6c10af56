/*
 * Accounting for the game: it always reports enough balance and readiness, and its readiness
 * setters do nothing.
 */
package io.prover.swypeid.game.model;

import io.prover.common.model.IAccounting;

public class GameAccounting implements IAccounting {

	@Override
	public boolean isBalanceEnoughForMainTask() {
		return true;
	}

	@Override
	public void setBeReadyToStart(boolean ready) {

	}

	@Override
	public void setBeReadyToWork(boolean ready) {

	}

	@Override
	public boolean isReadyForMainTask() {
		return true;
	}
}
