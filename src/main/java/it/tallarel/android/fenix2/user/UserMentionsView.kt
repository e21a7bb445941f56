/*
 * Lists tweets that mention a user, building on BaseTweetsView and reusing its list, adapter,
 * layout manager, subscriptions and append and updateTweet hooks. On attach it starts a Pager
 * whose results are appended on the main thread. Scrolling near the end of the list asks for the
 * next page. Like toggles go through the shared toggleLike helper and update the shown tweet.
 */
package it.tallarel.android.fenix2.user

import android.content.Context
import com.jakewharton.rxbinding.support.v7.widget.scrollEvents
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

class UserMentionsView(context: Context,
                       private val user: User,
                       onPeek: (PeekEvent) -> Unit)
    : BaseTweetsView(context, onPeek, R.layout.view_user_profile_tweets) {
    private val twitterClient = FenixApp.api.twitterClient()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Later pages ask for 100 mentions each, with maxId taken from the last tweet of the
        // previous page. An empty previous page finishes paging.
        val pager = Pager.create<List<Tweet>> { previousPage ->
            if (previousPage.isEmpty()) {
                return@create Pager.finish()
            } else {
                val id = previousPage.lastOrNull()?.id ?: -1L
                Timber.d("Loading page with maxId = $id")
                return@create Observable.just(twitterClient.userMentions(user, count = 100, maxId = id))
            }
        }

        // The first request asks for 50 mentions, fewer than the 100 that later pages request.
        pager.page {
            twitterClient.userMentions(user, count = 50)
        }
                .subscribeOn(Schedulers.io())
                .doOnNext {
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    append(it)
                }, { e ->
                    Timber.e(e, "Cannot retrieve user mentions")
                })
                .addTo(subscriptions)

        // Request the next page when the list gets close to its end
        list.scrollEvents().subscribe({
            if (!pager.isLoadingPage() && pager.hasNext()) {
                val childCount = list.childCount
                // Uses a six-item margin. For example, with 60 items and 10 children laid out, the
                // next page loads once the first visible position is 44 or more.
                if (adapter.itemCount - childCount <= layoutManager.findFirstVisibleItemPosition() + 6) {
                    pager.next()
                }
            }
        }).addTo(subscriptions)
    }

    /**
     * Sends the toggle with the current account, the tweet store and the mentions store, then puts
     * the emitted tweet into the list on the main thread. Failures are only logged.
     */
    override fun toggleLike(tweet: Tweet) {
        val currentAccountId = FenixApp.settings.currentAccountId
        val store = FenixApp.database.tweetStore
        val mentions = FenixApp.database.mentions

        toggleLike(tweet, currentAccountId, twitterClient, store, mentions)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ updateTweet(it) }, { Timber.e(it, "Cannot toggle like") })
                .addTo(subscriptions)
    }

}
