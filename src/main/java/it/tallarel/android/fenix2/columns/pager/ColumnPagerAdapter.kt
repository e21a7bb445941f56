/*
 * Builds one column view per pager page and keeps each page's state across page destruction and
 * pager state saves. The columns array holds the data, and views holds the live view for each
 * position, or null when that page is not instantiated. restoreState holds saved view states keyed
 * by the position as a string. instantiateItem fills a slot and restores its state, and
 * destroyItem saves the state back and empties the slot. setColumns resets every slot, so
 * getItemPosition reports POSITION_NONE for each old view and the pager rebuilds them.
 */
package it.tallarel.android.fenix2.columns.pager

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import it.tallarel.android.fenix2.columns.activity.ActivityColumnView
import it.tallarel.android.fenix2.columns.messages.ConversationsColumnView
import it.tallarel.android.fenix2.columns.trends.LocalTrendsColumnView
import it.tallarel.android.fenix2.columns.view.BaseColumnView
import it.tallarel.android.fenix2.columns.view.ColumnView
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.peek.PeekEvent
import it.tallarel.android.fenix2.widget.PagerAdapter

class ColumnPagerAdapter(private val onPeekListener: (PeekEvent) -> Unit): PagerAdapter() {

    private var columns = emptyArray<Column>()
    private var views = emptyArray<BaseColumnView?>()
    private var restoreState = Bundle()

    var onFinishUpdate: (()->Unit)? = null

    override fun getCount(): Int {
        return columns.count()
    }

    override fun isViewFromObject(view: View?, obj: Any?): Boolean {
        return view == obj
    }


    override fun finishUpdate(container: ViewGroup?) {
        // Fires only when at least one column exists, so listeners never see an update of an empty
        // pager.
        if(onFinishUpdate != null && columns.isNotEmpty()) onFinishUpdate?.invoke()
    }

    /**
     * Returns the view itself as the page object, which is why isViewFromObject compares them
     * directly; returns null without a container.
     */
    override fun instantiateItem(container: ViewGroup?, position: Int): Any? = container?.let {
        val column: Column = columns[position]
        val view: BaseColumnView = when(column.type) {
            Column.Type.ACTIVITY,
            Column.Type.INTERACTION_ONLY -> ActivityColumnView(container.context, column, onPeekListener)
            Column.Type.LOCAL_TRENDS -> LocalTrendsColumnView(container.context, column)
            Column.Type.MESSAGES -> ConversationsColumnView(container.context, column, onPeekListener)
            else -> ColumnView(container.context, column, onPeekListener)
        }
        // The id is the position, and saveState uses it as the bundle key, matching the keys used
        // by destroyItem and instantiateItem.
        view.id = position
        container.addView(view)
        views[position] = view

        // Receives null when nothing was saved for this position.
        view.restoreState(restoreState.getParcelable(position.toString()))

        return@let view
    }

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {
        restoreState.clear()
        (state as Bundle).apply {
            classLoader = loader
            restoreState.putAll(this)
        }
    }

    /**
     * After setColumns every slot is null, so no old view matches and each one gets POSITION_NONE.
     */
    override fun getItemPosition(obj: Any): Int = views
        .indexOfFirst { it != null && it === obj }
        .let { if(it > -1) it else PagerAdapter.POSITION_NONE }

    override fun destroyItem(container: ViewGroup?, position: Int, view: Any?) {
        // Saves only when the slot still holds this view; after setColumns the slot is null or
        // holds a newer view, so no state is stored for the stale one.
        if(views.getOrNull(position) === view) {
            restoreState.putParcelable(position.toString(), (view as BaseColumnView).saveState())
            views[position] = null
        }
        container?.removeView(view as View)
    }

    override fun saveState(): Parcelable? {
        return Bundle().apply {
            views.filterNotNull().forEach {
                putParcelable(it.id.toString(), it.saveState())
            }
        }
    }

    fun getColumn(position: Int): Column? = columns.getOrNull(position)

    fun findColumnPosition(columnId: Long): Int? = columns
        .indexOfFirst { it.id == columnId }
        .let { if(it > -1) it else null }

    /**
     * Returns the first position whose type is any of the given ones, e.g. ACTIVITY or
     * INTERACTION_ONLY, and null when none match or no type is passed.
     */
    fun getColumnTypeIndex(vararg type: Column.Type): Int? = columns
        .indexOfFirst { column -> type.any { it == column.type } }
        .let { if(it > -1) it else null }

    // Replace the columns only when their count or ids at any position changed
    fun setColumns(columns: List<Column>) {
        // The count check runs first so that columns[index] stays in range. With old ids [1,2,3]
        // and new ids [1,3,2], index 1 differs and the columns are replaced. The same ids with
        // other fields changed leave the adapter untouched. Saved states in restoreState are not
        // cleared here.
        if(this.columns.count() != columns.count() || this.columns.mapIndexed { index, (id) -> columns[index].id != id }.any { it }) {
            this.columns = columns.toTypedArray()
            views = arrayOfNulls(columns.count())
            notifyDataSetChanged()
        }
    }

}
