/*
 * Declares no members; it is used only as a type.
 */
package io.prover.swypeid.viewholder;

public interface ICameraViewHolder {
}
