package it.tallarel.android.fenix2.widget

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import it.tallarel.android.utils.extension.dpToPixel

/**
 * Keeps a thin gap between the cells of a media grid, both between columns and between rows.
 */
class MediaGridDecorator(context: Context) : RecyclerView.ItemDecoration() {

    /**
     * 2dp in pixels, truncated to a whole pixel.
     */
    private val spacing = context.dpToPixel(2).toInt()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Outside a grid there is one column: no side gaps, only the bottom one.
        val spanCount = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        val column = (view.layoutParams as? GridLayoutManager.LayoutParams)?.spanIndex ?: 0
        // Each column gives up the same share of the gaps, so all cells keep the same width: with
        // two columns the left cell loses its right half-gap and the right cell its left half-gap.
        outRect.left = column * spacing / spanCount
        // Spacing 6 over three columns gives left/right 0/4, 2/2, 4/0: each cell loses 4, each gap
        // is 6.
        outRect.right = spacing - (column + 1) * spacing / spanCount
        // Every row, the last included, gets the bottom gap.
        outRect.bottom = spacing
    }
}
