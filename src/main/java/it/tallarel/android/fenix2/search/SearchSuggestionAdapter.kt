/*
 * RecyclerView adapter that flattens the visible Groups into one list, in the order they
 * registered. Groups add themselves and request full refreshes. The adapter only sums their sizes
 * and maps each global position to a group plus a local offset.
 */
package it.tallarel.android.fenix2.search

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

internal class SearchSuggestionAdapter : RecyclerView.Adapter<SuggestionViewHolder>() {

    /**
     * Hidden groups stay in this list and are filtered out on each query.
     */
    private val groups: MutableList<Group> = mutableListOf()

    fun addGroup(group: Group) {
        groups.add(group)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return groups
            .filter { it.isVisible }
            .sumBy { it.size() }
    }

    override fun getItemViewType(position: Int): Int {
        var previousPosition = 0
        groups
            .filter { it.isVisible }
            .forEachIndexed { _, item: Group ->
                if (position < item.size() + previousPosition) {
                    return item.getType(position - previousPosition)
                }
                previousPosition += item.size()
            }
        return -1

    }

    override fun onBindViewHolder(holder: SuggestionViewHolder, position: Int) {
        var previousPosition = 0
        groups
            .filter { it.isVisible }
            .forEachIndexed { _, item: Group ->
                if (position < item.size() + previousPosition) {
                    item.bind(holder, position - previousPosition)
                    return
                }
                previousPosition += item.size()
            }
    }

    /**
     * viewType is the layout id from Group.getType, which Group inflates.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestionViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return Group.createViewHolder(layoutInflater, parent, viewType)
    }

}
