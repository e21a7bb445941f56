/*
 * Shows up to 200 recent tweets of one Twitter list: a load starts when the view is attached, and
 * a pull-to-refresh on either the list or the empty-state view repeats the same fetch. Fetched
 * statuses are converted to Tweet objects for the client's account before showTweets displays
 * them, and both subscriptions are added to subscriptions. Likes are toggled through a shared
 * helper, and the changed tweet is redrawn in place.
 */
package it.tallarel.android.fenix2.lists

import android.content.Context
import com.jakewharton.rxbinding.support.v4.widget.refreshes
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.TwitterList
import it.tallarel.android.fenix2.data.model.from
import it.tallarel.android.fenix2.peek.PeekEvent
import it.tallarel.android.fenix2.tweet.BaseTweetsView
import it.tallarel.android.utils.extension.addTo
import kotlinx.android.synthetic.main.view_refreshable_base_tweets.view.*
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class ListTweetsView(context: Context, private val twitterList: TwitterList, onPeek: (PeekEvent) -> Unit) : BaseTweetsView(context, onPeek, R.layout.view_refreshable_base_tweets) {

    private var twitterClient = FenixApp.api.twitterClient()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val account = twitterClient.account
        Observable
            .defer {
                // Inside defer, so the request runs on the io thread at subscription time rather
                // than when the chain is built.
                val tweets = twitterClient.getListStatuses(twitterList.id, 200).map { Tweet.from(it, account.id) }
                Observable.just(tweets)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                showTweets(it)
            }, {
                Timber.e(it, "Cannot retrieve search results")
            }).addTo(subscriptions)

        // Mapping each refresh signal to Unit gives both streams one type, so merge can combine
        // them.
        Observable
            .merge(refreshView.refreshes().map {  },
                emptyRefreshView.refreshes().map {  })
            .observeOn(Schedulers.io())
            .map {
                Timber.d("Refreshing list")
                // Catching here and returning null keeps the stream alive; an error reaching
                // subscribe would end it and stop any later refreshes.
                try {
                    twitterClient.getListStatuses(twitterList.id, 200).map { Tweet.from(it, account.id) }
                } catch (e: Exception) {
                    Timber.e(e, "Cannot retrieve search results")
                    null
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Both spinners stop even when the fetch failed, since either view may have
                // started it.
                refreshView.setRefreshing(false)
                emptyRefreshView.setRefreshing(false)
                if (it != null) showTweets(it)
            }, {
                Timber.e(it, "Cannot retrieve search results")
            }).addTo(subscriptions)
    }

    override fun toggleLike(tweet: Tweet) {
        val twitterClient = FenixApp.api.twitterClient()
        it.tallarel.android.fenix2.api.twitter.toggleLike(
            tweet, FenixApp.settings.currentAccountId,
            twitterClient, FenixApp.database.tweetStore,FenixApp.database.mentions)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                updateTweet(it)
            }, {
                Timber.e(it, "Cannot toggle like")
            })
    }
}
