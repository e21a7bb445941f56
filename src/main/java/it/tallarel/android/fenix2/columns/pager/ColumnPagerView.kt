/*
 * Hosts the column pages in a pager and lets a peek layout see each touch before the pager does.
 * The presenter is created when inflation finishes, then started and stopped as the view attaches
 * and detaches. A page position from saved state is held until the next column list arrives and is
 * applied once. The show methods ask the adapter for a position and post the page change.
 */
package it.tallarel.android.fenix2.columns.pager

import android.content.Context
import android.os.Parcelable
import android.util.AttributeSet
import android.view.MotionEvent
import it.tallarel.android.fenix2.columns.view.BaseColumnView
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.peek.PeekAction
import it.tallarel.android.fenix2.peek.PeekLayout
import it.tallarel.android.fenix2.widget.ViewPager
import rx.Observable

class ColumnPagerView(context: Context, attrs: AttributeSet) : ViewPager(context, attrs), ColumnPagerPresenter.View {

    private val adapter: ColumnPagerAdapter = ColumnPagerAdapter { peekLayout.show(it) }
    private val peekLayout: PeekLayout = PeekLayout(context)
    /**
     * Set only from restored state and cleared after use, so only the first column list after a
     * restore moves the pager.
     */
    private var pendingRestorePosition: Int? = null

    /**
     * Assigned in onFinishInflate; attaching before inflation finishes would throw when
     * onAttachedToWindow calls start.
     */
    private lateinit var presenter: ColumnPagerPresenter

    var onFinishUpdate: (() -> Unit)? = null
        set(value) {
            adapter.onFinishUpdate = value
        }

    fun currentColumn(): Column? {
        return currentColumnView()?.column
    }

    fun goToTop() {
        currentColumnView()?.goToTop()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        presenter.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        presenter.stop()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        setAdapter(adapter)
        // Keeps up to two pages on each side of the current one alive, which limits the children
        // that setLoading and columnView can reach.
        setOffscreenPageLimit(2)
        presenter = ColumnPagerPresenter(this)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // When the peek layout claims the gesture, the pager's own swipe handling is skipped.
        return peekLayout.onInterceptTouchEvent(ev) || super.onInterceptTouchEvent(ev)
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        super.onRestoreInstanceState(state)
        if (state is SavedState) {
            pendingRestorePosition = state.position
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return peekLayout.onTouchEvent(ev) || super.onTouchEvent(ev)
    }

    fun pageSelected(): Observable<Pair<Column?, Int>> {
        // Pairs each selected position with the adapter's column for it, and that column may be
        // null.
        return pageSelections().map { adapter.getColumn(it) to it }
    }

    fun setLoading(loading: Boolean){
        // Only pages that exist as child views are updated.
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child is BaseColumnView) {
                child.setLoading(loading)
            }
        }
    }

    fun setOnPeekAction(listener: (PeekAction) -> Unit) {
        peekLayout.setOnPeekAction(listener)
    }

    fun showActivity() = showColumn(Column.Type.ACTIVITY)

    fun showColumn(position: Int) {
        setCurrentItem(position, true)
    }

    fun showColumnWithId(columnId: Long) {
        // An unknown id does nothing; a known one is applied later through post.
        adapter.findColumnPosition(columnId)?.let { idx ->
            post { showColumn(idx) }
        }
    }

    override fun showColumns(columns: List<Column>) {
        adapter.setColumns(columns)
        // This runs after setColumns so that the restored position exists in the adapter.
        pendingRestorePosition?.let {
            showColumn(it)
            pendingRestorePosition = null
        }
    }

    fun showFavorites() = showColumn(Column.Type.FAVORITE_USERS)

    fun showMentions() = showColumn(Column.Type.MENTIONS, Column.Type.ACTIVITY)

    fun showMessages() = showColumn(Column.Type.MESSAGES)

    fun unreadCount(position: Int) = columnView(position)?.unreadCount()


    // column views are looked up by their page position used as view id
    private fun columnView(position: Int): BaseColumnView? {
        return findViewById<BaseColumnView?>(position)
    }

    private fun currentColumnView(): BaseColumnView? {
        return columnView(currentItem)
    }

    /**
     * Returns true and posts the page change when the adapter finds a matching column; otherwise
     * it returns false and the page stays the same.
     */
    private fun showColumn(vararg type: Column.Type): Boolean {
        adapter.getColumnTypeIndex(*type)?.let {
            post {
                showColumn(it)
            }
            return true
        }
        return false
    }
}
