/*
 * Shows Twitter search results for queries arriving on `querySubmission`, fetching either all or
 * popular tweets depending on `type`. When attached, it wires three subscriptions: each new query
 * resets the list and loads a first page on the io scheduler, scrolling near the end asks the
 * `Pager` for the next page, and pull-to-refresh reloads the first page of the last query.
 * `lastQuery`, set when a query is processed, is shared by the pager callback and the refresh
 * path. Results are always handed to the view on the main thread, and every subscription is added
 * to `subscriptions`.
 */
package it.tallarel.android.fenix2.search

import android.content.Context

import com.jakewharton.rxbinding.support.v4.widget.refreshes
import com.jakewharton.rxbinding.support.v7.widget.scrollEvents

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.api.twitter.toggleLike
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.peek.PeekEvent
import it.tallarel.android.fenix2.tweet.BaseTweetsView
import it.tallarel.android.fenix2.util.Pager
import it.tallarel.android.utils.extension.addTo

import kotlinx.android.synthetic.main.view_refreshable_base_tweets.view.*

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

class TweetsSearchView(
        context: Context,
        private val type: Type,
        private val querySubmission: Observable<String>,
        onPeek: (PeekEvent) -> Unit
) : BaseTweetsView(context, onPeek, R.layout.view_refreshable_base_tweets) {
    enum class Type {
        all, popular
    }

    private val twitterClient: TwitterClient = FenixApp.api.twitterClient()

    /**
     * Blocking network call. A null or blank query returns an empty list without contacting the
     * client, and 100 results are requested per call.
     */
    private fun search(query: String?, maxId: Long = -1): List<Tweet> {
        return if (query.isNullOrBlank()) {
            emptyList()
        } else {
            when (type) {
                Type.all -> twitterClient.searchAllTweets(query!!, 100, maxId = maxId)
                Type.popular -> twitterClient.searchPopularTweets(query!!, 100, maxId = maxId)
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        var lastQuery: String? = null
        // An empty previous page finishes paging; otherwise the next page starts from the id of
        // the last tweet shown.
        val pager = Pager.create<List<Tweet>> { previousPage ->
            if (previousPage.isEmpty()) {
                Pager.finish()
            } else {
                Observable.just(search(lastQuery, previousPage.lastOrNull()?.id ?: -1L))
            }
        }
        list.scrollEvents().subscribe {
            if(pager.isLoadingPage.not() && pager.hasNext()) {
                // With 100 items and 10 child views this gives 90, so the next page loads once the
                // first visible position reaches 84.
                val lastVisibleItemPosition = adapter.itemCount - list.childCount
                if (lastVisibleItemPosition <= (layoutManager.findFirstVisibleItemPosition() + 6)) { // preload next page before reaching the end
                    pager.next()
                }
            }
        }.addTo(subscriptions)
        querySubmission
                .doOnNext {
                    // Pager, adapter and loading state are reset before switching to the io
                    // thread, so stale results are cleared first.
                    pager.clear()
                    adapter.clear()
                    loading()
                }
                .observeOn(Schedulers.io())
                .flatMap {
                    lastQuery = it
                    pager.page {
                        search(it)
                    }.onErrorResumeNext { error ->
                        Timber.e(error, "Cannot retrieve search results")
                        Observable.just(emptyList<Tweet>())
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    append(it)
                }, {
                    Timber.e(it, "Cannot retrieve search results")
                }).addTo(subscriptions)


        // The normal and the empty-state refresh views share this path.
        val refreshes = refreshView.refreshes().mergeWith(emptyRefreshView.refreshes())
        refreshes.observeOn(Schedulers.io()).map {
            Timber.d("Refreshing $lastQuery")
            // On failure null is returned so the stream survives; the spinners still stop, but the
            // shown tweets are kept.
            try {
                search(lastQuery)
            } catch (e: Exception) {
                Timber.e(e, "Cannot retrieve search results")
                null
            }
        }.observeOn(AndroidSchedulers.mainThread()).subscribe({
            refreshView.isRefreshing = false
            emptyRefreshView.isRefreshing = false
            if (it != null) showTweets(it)
        }, {
            Timber.e(it, "Cannot retrieve search results")
        }).addTo(subscriptions)

    }

    /**
     * Delegates to the top-level `toggleLike` for the current account, then replaces the tweet in
     * the list with the returned one on the main thread.
     */
    override fun toggleLike(tweet: Tweet) {
        toggleLike(tweet, FenixApp.settings.currentAccountId, twitterClient, FenixApp.database.tweetStore, FenixApp.database.mentions)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    updateTweet(it)
                }, {
                    Timber.e(it, "Cannot toggle like")
                }).addTo(subscriptions)
    }
}
