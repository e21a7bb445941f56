/*
 * RecyclerView holder that only wraps the row view, with no fields of its own.
 */
package it.tallarel.android.fenix2.search

import android.view.View

import androidx.recyclerview.widget.RecyclerView

internal class SuggestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
