/*
 * Holds one titled section of the search suggestion list and maps section-relative positions to
 * row layouts and bindings. Each Group adds itself to the shared SearchSuggestionAdapter when
 * constructed. The adapter then walks the visible groups, asking each for size() and getType() and
 * calling bind() with a position local to that group. Position 0 is the title, the next positions
 * index into items, and while the group is collapsed a final expander row follows. Calls to
 * update(), hide() or an expander click change local state and ask the adapter to redraw
 * everything.
 */
package it.tallarel.android.fenix2.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.visible

internal class Group(private val title: String,
                     private var items: List<Suggestion>,
                     private val adapter: SearchSuggestionAdapter) {
    /**
     * Read by the adapter to skip hidden groups; update() turns it back on and hide() turns it
     * off.
     */
    var isVisible: Boolean = true
    /**
     * True when every item is on screen, so no expander row is counted or drawn.
     */
    private var isExpanded: Boolean = false
    /**
     * Only shown through the title row's loading view and nothing is notified here, so a change
     * appears on the next bind.
     */
    private var isLoading: Boolean = true

    /**
     * The first items currently displayed; its size drives size(), while bind reads rows from
     * items at the same index.
     */
    private val onScreenItems: MutableList<Suggestion> = mutableListOf()

    init {
        // Must run before registering, because addGroup notifies the adapter, which may then ask
        // this group for size().
        updateOnScreenItems()
        adapter.addGroup(this)
    }

    fun setLoading(loading: Boolean) {
        isLoading = loading
    }

    fun update(newItems: List<Suggestion>) {
        items = newItems
        isVisible = true

        updateOnScreenItems()
        adapter.notifyDataSetChanged()
    }

    /**
     * Also resets any expansion the user made. With more than EXPANSION_THRESHOLD items only the
     * first three are shown and the group collapses: 5 items show 3 rows, while 2 items show both
     * and count as expanded.
     */
    private fun updateOnScreenItems() {
        onScreenItems.clear()
        if (items.size > EXPANSION_THRESHOLD) {
            isExpanded = false
            onScreenItems.addAll(items.subList(0, EXPANSION_THRESHOLD))
        } else {
            isExpanded = true
            onScreenItems.addAll(items)
        }
    }

    // One extra row for the title, plus one for the expander while collapsed
    fun size(): Int {
        // Example: 5 items collapsed gives 3 + 2 = 5 rows, with the title at 0, items at 1 to 3
        // and the expander at 4; 2 items give 2 + 1 = 3 rows.
        return if (isExpanded) onScreenItems.size + 1 else onScreenItems.size + 2
    }

    fun bind(viewHolder: SuggestionViewHolder?, position: Int) {
        val type = getType(position)
        when (type) {
            R.layout.view_search_suggestion -> {
                val icon = viewHolder?.itemView?.findViewById<ImageView?>(R.id.icon)
                val text = viewHolder?.itemView?.findViewById<TextView?>(R.id.text)
                val actionButton = viewHolder?.itemView?.findViewById<ImageButton?>(R.id.action)

                // Position 0 is the title, so row n shows items[n - 1].
                val item = items[position - 1]
                icon?.setImageResource(item.icon)
                text?.text = item.label
                text?.setOnClickListener { item.onClick() }
                if (item.onSecondaryAction != null) {
                    actionButton?.visible()
                    actionButton?.setOnClickListener { item.onSecondaryAction?.invoke() }
                } else {
                    actionButton?.gone()
                }
            }
            R.layout.view_search_suggestion_title -> {
                val text = viewHolder?.itemView?.findViewById<TextView?>(R.id.text)
                val loading = viewHolder?.itemView?.findViewById<View?>(R.id.loading)

                text?.text = title
                loading?.visible(isLoading)
            }
            R.layout.view_search_suggestion_expander -> {
                // Expanding puts all items on screen, and the expander row drops out because
                // size() stops counting it.
                viewHolder?.itemView?.setOnClickListener {
                    isExpanded = true
                    onScreenItems.clear()
                    onScreenItems.addAll(items)
                    adapter.notifyDataSetChanged()
                }
            }
            R.layout.view_search_suggestion_choose_location -> {
                val setTrendsLocation = viewHolder?.itemView?.findViewById<Button?>(R.id.setTrendsLocation)
                // getType only returns this layout when the item is a ChooseLocationSuggestion, so
                // the cast matches.
                val item = items[position - 1] as ChooseLocationSuggestion
                setTrendsLocation?.setOnClickListener { item.onChooseLocation.invoke() }
            }
            else -> throw NotImplementedError("Invalid view type")
        }
    }

    fun isExpander(position: Int): Boolean {
        // The expander is the last row, and it exists only while the group is collapsed.
        return !isExpanded && position == size() - 1
    }

    fun getType(position: Int): Int {
        // The title check comes first so that position 0 never indexes items. At the expander row
        // items[position - 1] still exists, because a group only collapses when it has more items
        // than it shows.
        return when {
            position == 0 -> R.layout.view_search_suggestion_title
            items[position - 1] is ChooseLocationSuggestion -> R.layout.view_search_suggestion_choose_location
            isExpander(position) -> R.layout.view_search_suggestion_expander
            else -> R.layout.view_search_suggestion
        }
    }

    fun hide() {
        isVisible = false
        adapter.notifyDataSetChanged()
    }

    companion object {
        /**
         * viewType is a layout resource id returned by getType, so it is inflated directly.
         */
        fun createViewHolder(layoutInflater: LayoutInflater, parent: ViewGroup?, viewType: Int): SuggestionViewHolder {
            val view = layoutInflater.inflate(viewType, parent, false)
            return SuggestionViewHolder(view)
        }

        /**
         * Number of items shown before the group collapses behind an expander row.
         */
        private const val EXPANSION_THRESHOLD = 3
    }

}
