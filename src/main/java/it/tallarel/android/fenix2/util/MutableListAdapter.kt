/*
 * Backs a RecyclerView with an in-memory list that callers replace, extend, clear, remove from or
 * reorder, and each change is followed by a RecyclerView notification. Subclasses give a row
 * layout per view type and wrap the inflated view in a ViewHolder. On binding, the item at that
 * position goes to bindTo, and an optional click callback receives the bound item and its
 * position.
 */
package it.tallarel.android.fenix2.util

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import java.util.Collections

abstract class MutableListAdapter<T, VH : MutableListAdapter.ViewHolder<T>> : RecyclerView.Adapter<VH>() {
    private var onItemClick: ((T, Int) -> Unit)? = null

    fun setOnItemClick(onItemClick: ((T, Int) -> Unit)?) {
        this.onItemClick = onItemClick
    }

    private val items = mutableListOf<T>()
    fun size(): Int = items.size
    operator fun get(position: Int) = items[position]

    /**
     * Returns a copy, so callers cannot change the backing list without a notification.
     */
    fun items() = items.toList()

    fun set(newItems: List<T>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    fun append(newItems: List<T>) {
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    abstract class ViewHolder<in T>(view: View): RecyclerView.ViewHolder(view) {
        abstract fun bindTo(value: T)
    }

    @LayoutRes
    abstract fun rowLayout(viewType: Int): Int

    abstract fun onCreateViewHolder(view: View, parent: ViewGroup, viewType: Int): VH

    override fun onBindViewHolder(holder: VH, position: Int) {
        onBindViewHolder(holder, position, get(position))
    }

    fun onBindViewHolder(holder: VH, position: Int, item: T) {
        if (onItemClick != null) {
            // The lambda reads onItemClick again when clicked, so it calls whatever callback is
            // set at click time.
            holder.itemView.setOnClickListener { onItemClick?.invoke(item, position) }
        }
        holder.bindTo(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(rowLayout(viewType), parent, false)

        return onCreateViewHolder(view, parent, viewType)
    }

    /**
     * Returns the index of the first match, or -1 when nothing matches or the list is empty.
     */
    fun findPosition(predicate: (T) -> Boolean): Int {
        items.forEachIndexed { index, t -> if (predicate(t)) return index }
        return -1
    }

    fun remove(position: Int) {
        items.removeAt(position)
        notifyItemRemoved(position)
    }

    fun move(fromPosition: Int, toPosition: Int) {
        // Removing first shifts later items, so toPosition counts in the shortened list; moving 0
        // to 2 in [a,b,c] gives [b,c,a].
        items.add(toPosition, items.removeAt(fromPosition))
        notifyItemMoved(fromPosition, toPosition)
    }
}
