/*
 * Shows stored trends in a list, with pull-to-refresh on both the list and the empty state. The
 * presenter feeds trends and refresh results in, and it is started on attach and stopped on
 * detach. Saving state does nothing, and this column has no unread count.
 */
package it.tallarel.android.fenix2.columns.trends

import android.content.Context
import android.os.Parcelable
import android.view.LayoutInflater
import androidx.recyclerview.widget.LinearLayoutManager
import com.jakewharton.rxbinding.support.v4.widget.refreshes
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.columns.view.BaseColumnView
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.search.SearchActivity
import kotlinx.android.synthetic.main.view_column.view.*
import rx.Observable

class LocalTrendsColumnView(context: Context, override val column: Column): BaseColumnView(context), LocalTrendsPresenter.View {

    private val adapter = LocalTrendsAdapter()
    /**
     * The presenter only keeps this reference here; it first calls back into the view from start,
     * after the layout is inflated.
     */
    private val presenter = LocalTrendsPresenter(column, this)

    init {
        LayoutInflater.from(context).inflate(R.layout.view_column, this, true)
        emptyView.setText(R.string.no_trends)
    }

    override fun goToTop() {
        list.scrollToPosition(0)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The layout manager, adapter and click handler are set again on each attach.
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        adapter.setOnItemClick { trend, _ ->
            SearchActivity.start(context, trend)
        }
        presenter.start()
    }

    override fun onDetachedFromWindow() {
        presenter.stop()
        super.onDetachedFromWindow()
    }

    override fun onRefresh(): Observable<Unit> {
        // A swipe on either refresh view sends one refresh event to the presenter.
        return refreshView.refreshes().mergeWith(emptyRefreshView.refreshes())
    }

    override fun refreshFinished() {
        // Clears both spinners, because either the list or the empty view may be the one showing.
        setLoading(false)
    }

    override fun restoreState(state: Parcelable?) {
        // not implemented
    }

    override fun saveState(): Parcelable? {
        return null // not implemented
    }

    override fun setLoading(loading: Boolean) {
        refreshView.isRefreshing = loading
        emptyRefreshView.isRefreshing = loading
    }

    override fun showTrends(trends: List<String>) {
        // Row data is replaced first, then the list or the empty view is picked for display.
        adapter.set(trends)
        // child 2 is the empty view, child 1 the list
        displayedChild = if (trends.isEmpty()) 2 else 1
    }

    override fun unreadCount(): Observable<Int>? {
        return null
    }
}
