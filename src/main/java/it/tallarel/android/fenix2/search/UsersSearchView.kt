/*
 * Shows paged user search results for queries that arrive on an observable, wiring three Rx
 * streams on attach and dropping them on detach. Each submitted query resets the pager and
 * adapter, fetches the first page on the io scheduler and appends it on the main thread. Scrolling
 * near the list's end asks the same pager for more pages, and pull-to-refresh reruns the last
 * query. The streams share lastQuery and the pager.
 */
package it.tallarel.android.fenix2.search

import android.content.Context
import com.jakewharton.rxbinding.support.v4.widget.refreshes
import com.jakewharton.rxbinding.support.v7.widget.scrollEvents
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.user.BaseUsersView
import it.tallarel.android.fenix2.util.Pager
import it.tallarel.android.utils.extension.addTo
import kotlinx.android.synthetic.main.view_refreshable_base_users.view.*
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription
import timber.log.Timber

class UsersSearchView(context: Context, private val querySubmission: Observable<String>)
    : BaseUsersView(context, R.layout.view_refreshable_base_users) {

    private var subscriptions = CompositeSubscription()
    private val twitterClient = FenixApp.api.twitterClient()

    /**
     * A null or blank query returns an empty list without calling the client.
     */
    private fun search(query: String?, page: Int = 0): List<User> =
            if (query.isNullOrBlank()) emptyList() else twitterClient.searchUsers(query!!, page, false)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Written on the io thread when a query arrives, then read by the paging and refresh
        // streams.
        var lastQuery: String? = null

        val pager: Pager<Pair<Int, List<User>>> = Pager.create {
            // An empty page ends paging; otherwise the next page number is one past the last, so
            // after (1, users) it fetches page 2.
            if (it.second.isEmpty()) Pager.finish() else {
                val nextPage = it.first + 1
                Timber.d("USER SEARCH RESULT Loading page = $nextPage")
                Observable.just(nextPage to search(lastQuery, nextPage))
            }
        }

        // Load the next page when the list is scrolled close to its end
        list.scrollEvents().subscribe {
            if (!pager.isLoadingPage() && pager.hasNext()) {
                val visibleCount = list.childCount
                val itemsLeft = adapter.itemCount - visibleCount
                val currentPosition = layoutManager.findFirstVisibleItemPosition()
                // With 40 items and 10 visible children, itemsLeft is 30, so the next page loads
                // once the first visible position reaches 24.
                if (itemsLeft <= currentPosition + 6) {
                    pager.next()
                }
            }
        }.addTo(subscriptions)

        querySubmission
                .doOnNext {
                    pager.clear()
                    adapter.clear()
                    loading()
                }
                .observeOn(Schedulers.io())
                .flatMap {
                    lastQuery = it
                    // Search errors are logged and replaced by an empty stream, so one failed
                    // query does not end the query subscription.
                    pager.page { 1 to search(it) }
                            .doOnError { e -> Timber.e(e, "Cannot retrieve search results") }
                            .onErrorResumeNext(Observable.empty<Pair<Int, List<User>>>())
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { append(it.second) },
                        { Timber.e(it, "Cannot retrieve search results") })
                .addTo(subscriptions)

        // Both refresh streams are mapped to Unit so they can be merged.
        val userRefreshes = refreshView.refreshes().map { }
        val emptyRefreshes = emptyRefreshView.refreshes().map { }
        userRefreshes.mergeWith(emptyRefreshes)
                .observeOn(Schedulers.io())
                .map {
                    Timber.d("Refreshing $lastQuery")
                    try {
                        search(lastQuery)
                    } catch (e: Exception) {
                        Timber.e(e, "Cannot retrieve search results")
                        // Null marks a failed refresh, so the spinners stop but the shown users
                        // are kept.
                        null
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    refreshView.isRefreshing = false
                    emptyRefreshView.isRefreshing = false
                    if (it != null) showUsers(it)
                }, { Timber.e(it, "Cannot retrieve search results") })
                .addTo(subscriptions)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        subscriptions.unsubscribe()
        // In RxJava 1, a composite that has been unsubscribed at once unsubscribes anything added
        // to it later. The fresh one lets a later attach add its subscriptions.
        subscriptions = CompositeSubscription()
    }
}
