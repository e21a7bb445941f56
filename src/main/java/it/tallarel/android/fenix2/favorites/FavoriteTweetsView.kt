/*
 * Shows the favorite users' timeline for the current account. When attached, it subscribes to the
 * database stream and shows each emitted list on the main thread. Like toggles go through the
 * shared toggleLike helper, and the returned tweet is passed to updateTweet. Both subscriptions
 * are added to the base view's subscriptions.
 */
package it.tallarel.android.fenix2.favorites

import android.annotation.SuppressLint
import android.content.Context
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.api.twitter.toggleLike
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.peek.PeekEvent
import it.tallarel.android.fenix2.tweet.BaseTweetsView
import it.tallarel.android.utils.extension.addTo
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

/**
 * A view to display the timeline of favorite users
 */
@SuppressLint("ViewConstructor")
internal class FavoriteTweetsView(context: Context,
                                  onPeek: (PeekEvent) -> Unit) : BaseTweetsView(context, onPeek, R.layout.view_base_tweets) {

    private val twitterClient: TwitterClient = FenixApp.api.twitterClient()
    /**
     * Captured when the view is created, so the timeline stays on this account even if the setting
     * changes later.
     */
    private val currentAccount: Account = FenixApp.settings.currentAccount

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Each new emission from the database is passed to showTweets, so the list follows later
        // database changes while subscribed.
        FenixApp.database.favoriteUsers.getTimeline(currentAccount.id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    showTweets(it)
                }
                .addTo(subscriptions)
    }

    override fun toggleLike(tweet: Tweet) {
        // Read at call time, unlike currentAccount, which was fixed at construction.
        val accountId = FenixApp.settings.currentAccountId
        val tweetStore = FenixApp.database.tweetStore
        val mentions = FenixApp.database.mentions
        toggleLike(tweet, accountId, twitterClient, tweetStore, mentions)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    updateTweet(it)
                }, {
                    // On failure the error is only logged and the displayed tweet is left as it
                    // was.
                    Timber.e(it, "Cannot toggle like")
                })
                .addTo(subscriptions)
    }
}
