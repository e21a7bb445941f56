/*
 * Item animator for a column's RecyclerView. Add, remove and change animations run as in the
 * default animator, but move animations run only after setAnimateMoves(true); until then, moved
 * items jump straight to their new place.
 */
package it.tallarel.android.fenix2.columns.view;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Extended {@link DefaultItemAnimator} whose move animations can be switched off
 * with {@link #setAnimateMoves(boolean)}.
 */
public class ColumnAnimator extends DefaultItemAnimator {
  private boolean animateMoves = false;

  @Override
  public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
    // With moves off, the move is still reported as finished so the RecyclerView can release the
    // holder. Returning false tells it there is no pending animation to run.
    if (!animateMoves) {
      dispatchMoveFinished(holder);
      return false;
    }

    return super.animateMove(holder, fromX, fromY, toX, toY);
  }

  public void setAnimateMoves(boolean animateMoves) {
    this.animateMoves = animateMoves;
  }
}
