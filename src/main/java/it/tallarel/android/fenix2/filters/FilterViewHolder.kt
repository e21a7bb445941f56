/*
 * Wraps a list row with the layout id it came from; only filter item rows count as swipable, never
 * titles or the footer.
 */
package it.tallarel.android.fenix2.filters

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import it.tallarel.android.fenix2.R

internal open class FilterViewHolder(
        private val viewType: Int,
        itemView: View
) : RecyclerView.ViewHolder(itemView) {

    open fun isSwipable(): Boolean {
        return viewType == R.layout.view_filter
    }

}
