/*
 * Base presenter for one timeline column: it turns ColumnEvents from the rows into calls on the
 * View or into like and retweet requests, and its companion from picks the subclass by column
 * type. Every dependency is read from FenixApp when the presenter is built. Like and retweet work
 * runs through toggleLike and toggleRetweet, is observed on the main thread and is added to the
 * inherited subscriptions. Loading more items and saving the last read position are left to
 * subclasses.
 */
package it.tallarel.android.fenix2.columns.view

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.Presenter
import it.tallarel.android.fenix2.api.twitter.toggleLike
import it.tallarel.android.fenix2.api.twitter.toggleRetweet
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.data.store.ColumnsStore
import it.tallarel.android.fenix2.data.store.Filters
import it.tallarel.android.fenix2.data.store.Mentions
import it.tallarel.android.fenix2.data.store.TweetsStore
import it.tallarel.android.fenix2.data.store.UsersStore
import it.tallarel.android.fenix2.tweet.entities.DisplayEntityRoute
import it.tallarel.android.fenix2.tweet.entities.MediaEntityRoute
import it.tallarel.android.fenix2.tweet.entities.routeEntity
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.utils.extension.addTo

import rx.Observable
import rx.android.schedulers.AndroidSchedulers

import timber.log.Timber

abstract class ColumnPresenter(protected val column: Column, protected val view: View) : Presenter() {
    // Dependencies
    protected val twitterClient: TwitterClient = FenixApp.api.twitterClient()
    /**
     * Read once at construction; retweet and like compare the chosen account against this stored
     * value.
     */
    protected val currentAccount: Account = FenixApp.settings.currentAccount
    protected val columnStore: ColumnsStore = FenixApp.database.columnStore
    protected val tweetStore: TweetsStore = FenixApp.database.tweetStore
    protected val userStore: UsersStore = FenixApp.database.userStore
    protected val filters: Filters = FenixApp.database.filters
    protected val mentions: Mentions = FenixApp.database.mentions

    /**
     * Screen side of the presenter: most members are commands it calls, while onRefresh and
     * scrollIdle hand it Observable streams.
     */
    interface View {
        fun navigateToTweet(tweet: Tweet)
        fun navigateToUser(user: User)
        fun onRefresh(): Observable<Unit>
        fun lastRead(): Long?
        fun scrollIdle(): Observable<Unit>
        fun refreshFinished()
        fun updateLastRead(tweetId: Long)
        fun showTweets(tweets: List<Tweet>, lastReadId: Long?)
        fun routeEntity(route: MediaEntityRoute?)
        fun routeEntity(route: DisplayEntityRoute?)
        fun reply(tweet: Tweet)
        fun quote(tweet: Tweet)
        fun showTweetActions(tweet: Tweet)
        fun showRetweetChooser(tweet: Tweet)
        fun showRetweetSuccessful(account: Account)
        fun showLikeChooser(tweet: Tweet)
        fun showLikeSuccessful(account: Account)
        fun showThread(tweet: Tweet)
        fun showEntityActions(entity: DisplayEntity, tweet: Tweet)
    }

    /**
     * Quick like from the current account with the default client. Success is ignored and a
     * failure is only logged, so the row gets no error feedback from here.
     */
    private fun toggleLike(tweet: Tweet) {
        toggleLike(tweet, currentAccount.id, twitterClient, tweetStore, mentions)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {},
                        { e -> Timber.e(e, "Cannot toggle like") }
                ).addTo(subscriptions)
    }

    /**
     * Same pattern as toggleLike, for retweets from the current account.
     */
    private fun toggleRetweet(tweet: Tweet) {
        toggleRetweet(tweet, currentAccount.id, twitterClient, tweetStore, mentions)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {},
                        { e -> Timber.e(e, "Cannot toggle retweet") }
                ).addTo(subscriptions)
    }

    /**
     * Opens the account chooser only when the store returns more than one account. With a null
     * result, no accounts or a single account, the event does nothing; for example, two stored
     * accounts show the chooser.
     */
    private fun showRetweetChooser(tweet: Tweet) {
        val accounts = FenixApp.database.accountStore.getImmediate()
        if (accounts != null && accounts.size > 1) {
            view.showRetweetChooser(tweet)
        }
    }

    /**
     * Same account-count check as showRetweetChooser, applied to likes.
     */
    private fun showLikeChooser(tweet: Tweet) {
        val accounts = FenixApp.database.accountStore.getImmediate()
        if (accounts != null && accounts.size > 1) {
            view.showLikeChooser(tweet)
        }
    }

    /**
     * Subclasses supply paging and the saving of the last read position.
     */
    abstract fun loadMore()
    abstract fun saveLastRead()

    /**
     * Retweets as the given account, using a client built for that account. The success message
     * appears only when that account is not equal to currentAccount, and errors are only logged.
     */
    fun retweet(account: Account, tweet: Tweet) {
        val client = FenixApp.api.twitterClient(account)
        toggleRetweet(tweet, account.id, client, tweetStore, mentions)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (account != currentAccount) {
                        view.showRetweetSuccessful(account)
                    }
                }, { e -> Timber.e(e, "Cannot toggle retweet") })
                .addTo(subscriptions)
    }

    /**
     * Like counterpart of retweet, with the same choice of client and the same success rule.
     */
    fun like(account: Account, tweet: Tweet) {
        val client = FenixApp.api.twitterClient(account)
        toggleLike(tweet, account.id, client, tweetStore, mentions)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (account != currentAccount) {
                        view.showLikeSuccessful(account)
                    }
                }, { e -> Timber.e(e, "Cannot toggle like") })
                .addTo(subscriptions)
    }

    /**
     * Plain Retweet and Like act at once with the current account, while the chooser events first
     * check the account count. The when has no else branch, so the sealed ColumnEvent keeps it
     * exhaustive.
     */
    open fun onColumnEvent(event: ColumnEvent) = when (event) {
        is ColumnEvent.TweetClick -> view.navigateToTweet(event.tweet)
        is ColumnEvent.UserClick -> view.navigateToUser(event.user)
        is ColumnEvent.DisplayEntityClick -> view.routeEntity(routeEntity(event.entity, event.tweet))
        is ColumnEvent.MediaEntityClick -> view.routeEntity(routeEntity(event.entity, event.tweet, event.sourceView, event.startPosition))
        is ColumnEvent.Reply -> view.reply(event.tweet)
        is ColumnEvent.Quote -> view.quote(event.tweet)
        is ColumnEvent.Retweet -> toggleRetweet(event.tweet)
        is ColumnEvent.Like -> toggleLike(event.tweet)
        is ColumnEvent.TweetActions -> view.showTweetActions(event.tweet)
        is ColumnEvent.DisplayEntityLongClick -> view.showEntityActions(event.entity, event.tweet)
        is ColumnEvent.RetweetChooser -> showRetweetChooser(event.tweet)
        is ColumnEvent.LikeChooser -> showLikeChooser(event.tweet)
    }

    /**
     * Pass-through so callers holding the presenter can open a thread on the view.
     */
    fun showThread(tweet: Tweet) = view.showThread(tweet)

    companion object {
        // Three column types get dedicated subclasses; any other type falls back to
        // BaseColumnPresenter.
        fun from(column: Column, view: View): ColumnPresenter = when (column.type) {
            Column.Type.MENTIONS -> MentionColumnPresenter(column, view)
            Column.Type.BOOKMARKS -> BookmarksColumnPresenter(column, view)
            Column.Type.FAVORITE_USERS -> FavoriteColumnPresenter(column, view)
            else -> BaseColumnPresenter(column, view)
        }
    }
}
