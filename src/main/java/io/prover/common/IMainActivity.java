/*
 * Gives callers a screen's controller, typed as a RootModel subtype.
 */
package io.prover.common;

import io.prover.common.model.RootModel;

public interface IMainActivity<T extends RootModel> {
    T getController();
}
