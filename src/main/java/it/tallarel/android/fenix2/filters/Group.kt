/*
 * Represents one titled section of the filter list: a title row followed by one row per filter, or
 * no rows at all when it holds no filters. It registers itself with the adapter on construction.
 * It turns section-relative positions into item indexes by subtracting one for the title, and asks
 * the adapter to redraw whenever its items are replaced.
 */
package it.tallarel.android.fenix2.filters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import it.tallarel.android.fenix2.R

internal class Group(
        private val title: String,
        private var items: List<Filter>,
        private val adapter: FilterAdapter,
        private val onDelete: (RecyclerView.ViewHolder) -> Unit
) {

    init {
        adapter.addGroup(this)
    }

    fun size(): Int {
        // Example: two filters give 3 rows (title plus two); zero filters give 0, which hides the
        // title as well.
        return if (items.isEmpty()) 0 else (items.size + 1)
    }

    fun getType(position: Int): Int {
        return if (position == 0) R.layout.view_filter_group_title else R.layout.view_filter
    }

    fun get(position: Int): Filter {
        return items[position - 1]
    }

    /**
     * Replaces the whole list and redraws the entire adapter, not only this section.
     */
    fun update(newItems: List<Filter>) {
        items = newItems
        adapter.notifyDataSetChanged()
    }

    fun bind(viewHolder: FilterViewHolder?, position: Int) {
        if (position == 0) {
            viewHolder?.itemView?.findViewById<TextView>(R.id.text)?.text = title
        } else {
            val icon = viewHolder?.itemView?.findViewById<ImageView>(R.id.icon)
            val text = viewHolder?.itemView?.findViewById<TextView>(R.id.text)
            val delete = viewHolder?.itemView?.findViewById<View>(R.id.delete)

            val filter = items[position - 1]

            icon?.setImageResource(R.drawable.ic_filter)
            text?.text = filter.toString()
            // The listener passes the holder rather than a position, so onDelete reads the adapter
            // position at click time, after any rows above have shifted.
            delete?.setOnClickListener {
                viewHolder?.let { onDelete(it) }
            }
        }
    }

    companion object {
        /**
         * viewType is a layout resource id, inflated as it is without attaching to the parent.
         */
        fun createViewHolder(layoutInflater: LayoutInflater, parent: ViewGroup, viewType: Int): FilterViewHolder {
            val view = layoutInflater.inflate(viewType, parent, false)
            return FilterViewHolder(viewType, view)
        }
    }

}
