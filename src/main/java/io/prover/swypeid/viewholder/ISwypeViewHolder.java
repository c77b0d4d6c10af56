/*
 * Two actions a swype view holder offers: hiding itself and toggling its defect view.
 */
package io.prover.swypeid.viewholder;

public interface ISwypeViewHolder {
    void hide();

    void toggleDefectView();
}
