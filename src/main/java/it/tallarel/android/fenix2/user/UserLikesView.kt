/*
 * Shows the tweets a user has liked, loaded in pages of 100. The first page loads on attach on the
 * io scheduler, and further pages load as scrolling nears the end of the list. Each later request
 * passes the id of the previous page's last tweet as maxId, and paging stops once a page comes
 * back empty. toggleLike sends likes through the shared helper and updates the changed tweet in
 * place.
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

class UserLikesView(
        context: Context,
        private val user: User,
        onPeek: (PeekEvent) -> Unit
) : BaseTweetsView(context, onPeek, R.layout.view_user_profile_tweets) {
    private val twitterClient = FenixApp.api.twitterClient()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        val pager = Pager.create<List<Tweet>> {
            if (it.isEmpty()) {
                // An empty page means there are no older likes, so the pager stops here.
                Pager.finish<List<Tweet>>()
            } else {
                // If the previous page ends with a tweet whose id is 500, the next request is made
                // with maxId 500.
                val maxId = it.lastOrNull()?.id ?: -1L
                Timber.d("Loading page with maxId = $maxId")
                Observable.just(twitterClient.getUserLikes(user, 100, maxId))
            }
        }

        pager.page {
            twitterClient.getUserLikes(user, 100)
        }
            .subscribeOn(Schedulers.io())
            .doOnNext { }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                append(it)
            }, {
                Timber.e(it, "Cannot retrieve user likes")
            }).addTo(subscriptions)

        // Request the next page when the list is scrolled close to its end
        list.scrollEvents().subscribe {
            if (!pager.isLoadingPage && pager.hasNext()) {
                val visibleChildren = list.childCount
                // Rearranged, the test is itemCount - (first + visible) <= 6, so a page is
                // requested once six or fewer rows remain below the visible ones. While a page is
                // still loading the check is skipped, which avoids duplicate requests.
                if (adapter.itemCount - visibleChildren <= layoutManager.findFirstVisibleItemPosition() + 6) {
                    pager.next()
                }
            }
        }.addTo(subscriptions)
    }

    /**
     * This uses the view's own client together with the current account id from settings.
     */
    override fun toggleLike(tweet: Tweet) {
        val currentAccountId = FenixApp.settings.currentAccountId
        val tweetStore = FenixApp.database.tweetStore
        val mentions = FenixApp.database.mentions

        toggleLike(tweet, currentAccountId, twitterClient, tweetStore, mentions)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                updateTweet(it)
            }, {
                Timber.e(it, "Cannot toggle like")
            }).addTo(subscriptions)
    }
}
