/*
 * Binds one row of the column-editing list: the type's icon, the column's label, and a drag handle
 * and delete button. Both controls report to callbacks supplied by the owner and pass this holder,
 * so the owner can find the row's position.
 */
package it.tallarel.android.fenix2.columns.edit

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.MotionEventCompat
import androidx.recyclerview.widget.RecyclerView
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.util.MutableListAdapter

class ColumnViewHolder(view: View,
                       private val onStartDrag: (RecyclerView.ViewHolder) -> Unit,
                       private val onDelete: (RecyclerView.ViewHolder) -> Unit
) : MutableListAdapter.ViewHolder<Column>(view) {
    private val columnName = view.findViewById<TextView>(R.id.column_name)
    private val columnIcon = view.findViewById<ImageView>(R.id.column_icon)
    private val dragHandler = view.findViewById<View>(R.id.drag_handler)
    private val delete = view.findViewById<View>(R.id.delete)

    override fun bindTo(value: Column) {
        columnIcon.setImageResource(value.type.icon)
        columnName.text = value.getLabel(itemView.context)

        // A drag starts as soon as a finger touches the handle, with no long press. Returning
        // false leaves the event unconsumed.
        dragHandler.setOnTouchListener { _: View, e: MotionEvent ->
            when (MotionEventCompat.getActionMasked(e)) {
                MotionEvent.ACTION_DOWN -> onStartDrag(this)
            }
            false
        }
        // Listeners are set again on every bind, replacing the earlier ones on a recycled holder.
        delete.setOnClickListener { onDelete(this) }
    }
}
