/*
 * Flattens an ordered list of groups into one RecyclerView list, followed by a single footer row.
 * Each lookup walks the groups with a running start offset and hands the matching group a position
 * relative to its own first row. The layout resource id doubles as the view type, which the holder
 * factory inflates directly.
 */
package it.tallarel.android.fenix2.filters

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import it.tallarel.android.fenix2.R

internal class FilterAdapter(
) : RecyclerView.Adapter<FilterViewHolder>() {

    private val groups = mutableListOf<Group>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return Group.createViewHolder(layoutInflater, parent, viewType)
    }

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        if (position == itemCount - 1) {
            // the footer has nothing to bind
        } else {
            // Example: groups of sizes 3, 0 and 4 give 8 rows; position 5 skips the first group
            // (start becomes 3), skips the empty one, and binds row 2 of the third.
            var start = 0
            (groups).forEach {
                if (position < it.size() + start) {
                    it.bind(holder, position - start)
                    return
                }
                start += it.size()
            }
        }
    }

    override fun getItemCount(): Int {
        // The extra row is the footer, so the count never drops below one.
        return groups.sumBy { it.size() } + 1
    }

    override fun getItemViewType(position: Int): Int {
        if (position == itemCount - 1) return R.layout.view_filter_footer
        var start = 0
        (groups).forEach {
            if (position < it.size() + start) {
                return it.getType(position - start)
            }
            start += it.size()
        }
        return -1
    }

    fun addGroup(group: Group) {
        groups.add(group)
        notifyDataSetChanged()
    }

    /**
     * Returns null for positions past the last group, which covers the footer row.
     */
    fun get(position: Int): Filter? {
        var start = 0
        (groups).forEach {
            if (position < it.size() + start) {
                return it.get(position - start)
            }
            start += it.size()
        }
        return null
    }

}
