/*
 * Holds a spacer row whose height is set again on each bind.
 */
package it.tallarel.android.fenix2.detail

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class PaddingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(height: Int) {
        // If the view has no layout params yet, the height is silently not applied.
        itemView.layoutParams?.height = height
    }

}
