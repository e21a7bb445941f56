/*
 * Holds a load-more row; it keeps no state and binds no data.
 */
package it.tallarel.android.fenix2.detail

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class LoadMoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
