/*
 * Common base for interaction rows: bindTo fills a row, and hasWideContent reports whether it is
 * wide.
 */
package it.tallarel.android.fenix2.columns.activity

import android.view.View

import androidx.recyclerview.widget.RecyclerView

abstract class InteractionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bindTo(interaction: AccountInteraction, expanded: Boolean)
    abstract fun hasWideContent(): Boolean
}
