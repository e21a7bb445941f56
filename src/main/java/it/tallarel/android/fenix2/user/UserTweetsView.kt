/*
 * Shows a user's tweets in a paged list. When attached, it fetches a first page of 100 tweets on
 * an IO thread and appends the results on the main thread. Further pages are requested as the list
 * scrolls near its end. Each later page is keyed by the id of the last tweet in the previous page,
 * and an empty page ends paging. Like toggles go through the shared toggleLike helper and update
 * the row in place.
 */
package it.tallarel.android.fenix2.user

import android.annotation.SuppressLint
import android.content.Context
import com.jakewharton.rxbinding.support.v7.widget.RxRecyclerView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.api.twitter.toggleLike
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.peek.PeekEvent
import it.tallarel.android.fenix2.tweet.BaseTweetsView
import it.tallarel.android.fenix2.util.Pager
import it.tallarel.android.utils.extension.addTo
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

@SuppressLint("ViewConstructor")
class UserTweetsView(context: Context, private val user: User, onPeek: (PeekEvent) -> Unit)
    : BaseTweetsView(context, onPeek, R.layout.view_user_profile_tweets) {

    private val twitterClient = FenixApp.api.twitterClient()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // The lambda receives the previous page. An empty page finishes paging; otherwise the next
        // request uses the last tweet's id as maxId.
        val pager = Pager.create<List<Tweet>> { previousPage ->
            if (previousPage.isEmpty()) Pager.finish()
            else {
                val maxId = previousPage.lastOrNull()?.id ?: -1
                Timber.d("USERTWEETSVIEW Loading page with maxId = $maxId")
                Observable.just(twitterClient.getUserTweets(user, 100, maxId))
            }
        }
        pager.page {
            twitterClient.getUserTweets(user, 100)
        }
                .subscribeOn(Schedulers.io())
                .doOnNext {
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { append(it) },
                        { Timber.e(it, "Cannot retrieve user tweets") }
                )
                .addTo(subscriptions)

        // Load the next page when the list is scrolled close to its end
        RxRecyclerView.scrollEvents(list).subscribe {
            // Skips scroll events while a page is loading or after paging has finished, so
            // requests are not duplicated.
            if (!pager.isLoadingPage() && pager.hasNext()) {
                val itemCount = list.childCount
                // With 100 items in the adapter, 10 child views and the first visible position at
                // 84, the check is 100 - 10 = 90 <= 90, so the next page loads.
                if (adapter.itemCount - itemCount <= layoutManager.findFirstVisibleItemPosition() + 6) {
                    pager.next()
                }
            }
        }.addTo(subscriptions)

    }

    /**
     * The emitted tweet replaces the row on the main thread, and errors are only logged.
     */
    override fun toggleLike(tweet: Tweet) {
        val currentAccountId = FenixApp.settings.currentAccountId
        val tweetStore = FenixApp.database.tweetStore
        val mentions = FenixApp.database.mentions
        toggleLike(tweet, currentAccountId, twitterClient, tweetStore, mentions)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { updateTweet(it) },
                        { Timber.e(it, "Cannot toggle like") }
                )
                .addTo(subscriptions)
    }
}
