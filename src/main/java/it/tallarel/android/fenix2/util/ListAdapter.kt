/*
 * Base RecyclerView adapter over a fixed list. Subclasses supply a row layout per view type and
 * build a ViewHolder from the inflated view. The default binding hands each item to the holder's
 * bindTo. An optional click callback, set through setOnItemClick, is attached to each row during
 * binding and receives the item and its position.
 */
package it.tallarel.android.fenix2.util

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

abstract class ListAdapter<T, VH : ListAdapter.ViewHolder<in T>>(private val items: List<T>) : RecyclerView.Adapter<VH>() {

    private var onItemClick: ((T, Int) -> Unit)? = null

    fun setOnItemClick(onItemClick: ((T, Int) -> Unit)?) {
        this.onItemClick = onItemClick
    }

    operator fun get(position: Int): T {
        return items[position]
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        onBindViewHolder(holder, position, get(position))
    }

    fun onBindViewHolder(holder: VH, position: Int, item: T) {
        // The listener is only installed when a callback exists at bind time, so rows bound before
        // setOnItemClick is called get no listener until they are bound again.
        if (onItemClick != null) {
            holder.itemView.setOnClickListener { onItemClick?.invoke(item, position) }
        }
        bindViewHolder(holder, position, item)
    }

    /**
     * Returns the index of the first matching item, or -1 when none match.
     */
    fun findPosition(predicate: (T) -> Boolean): Int {
        items.forEachIndexed { index, item ->
            if (predicate(item)) {
                return index
            }
        }

        return -1
    }

    open fun bindViewHolder(holder: VH, position: Int, item: T) {
        holder.bindTo(item)
    }

    abstract fun onCreateViewHolder(view: View, parent: ViewGroup, viewType: Int): VH

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        val view = LayoutInflater.from(parent.context).inflate(
            rowLayout(viewType),
            parent,
            false
        )
        return onCreateViewHolder(view, parent, viewType)
    }

    @LayoutRes
    abstract fun rowLayout(viewType: Int): Int

    abstract class ViewHolder<T>(view: View) : RecyclerView.ViewHolder(view) {

        abstract fun bindTo(value: T)
    }
}
