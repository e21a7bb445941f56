/*
 * Adapter for the column-editing list that inflates view_edit_column for every view type. Every
 * row is a ColumnViewHolder sharing the same drag and delete callbacks, so all rows report to one
 * owner.
 */
package it.tallarel.android.fenix2.columns.edit

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.util.MutableListAdapter

class EditColumnAdapter(private val onStartDrag: (RecyclerView.ViewHolder) -> Unit,
                        private val onDelete: (RecyclerView.ViewHolder) -> Unit): MutableListAdapter<Column, ColumnViewHolder>() {
    override fun rowLayout(viewType: Int) = R.layout.view_edit_column

    override fun onCreateViewHolder(view: View, parent: ViewGroup, viewType: Int) = ColumnViewHolder(view, onStartDrag, onDelete)
}
