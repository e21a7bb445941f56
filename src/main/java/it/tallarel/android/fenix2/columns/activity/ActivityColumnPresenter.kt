/*
 * Drives a column of account activity. On start it observes stored activities, and for ACTIVITY
 * columns stored mentions too, merges them into AccountInteraction items sorted newest first, and
 * hands each rebuilt list to the View. Pull-to-refresh runs the activity updater, plus the
 * mentions updater for ACTIVITY columns, on the IO scheduler, then ends the view's refresh state.
 * Tweet gestures arrive as ColumnEvents and are either routed to the View or turned into like and
 * retweet toggles. Every subscription is added to the inherited subscriptions container.
 */
package it.tallarel.android.fenix2.columns.activity

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.Presenter
import it.tallarel.android.fenix2.api.twitter.toggleLike
import it.tallarel.android.fenix2.api.twitter.toggleRetweet
import it.tallarel.android.fenix2.columns.updater.MentionsUpdater
import it.tallarel.android.fenix2.columns.view.ColumnEvent
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.tweet.entities.DisplayEntityRoute
import it.tallarel.android.fenix2.tweet.entities.MediaEntityRoute
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.tweet.entities.routeEntity
import it.tallarel.android.utils.extension.addTo

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

class ActivityColumnPresenter(private val column: Column, private val view: View) : Presenter() {

    private val columnStore = FenixApp.database.columnStore
    private val activities = FenixApp.database.activities
    private val userStore = FenixApp.database.userStore
    private val twitterClient = FenixApp.api.twitterClient()
    private val currentAccount = FenixApp.settings.currentAccount
    private val filters = FenixApp.database.filters
    private val mentions = FenixApp.database.mentions
    private val tweetsStore = FenixApp.database.tweetStore

    /**
     * The refresh chain only calls update() and never passes data to the view itself, so new items
     * can only appear through the store observables subscribed in start().
     */
    private val updater = ActivityUpdater(twitterClient, activities, userStore)
    private val mentionsUpdater = MentionsUpdater(twitterClient, mentions, userStore, filters)

    private var loadingMore = false

    /**
     * The chooser opens only when more than one account is stored. With zero or one account, or a
     * null result from getImmediate, the event does nothing.
     */
    private fun showLikeChooser(tweet: Tweet) {
        FenixApp.database.accountStore.getImmediate()
                ?.let { accounts ->
                    if (accounts.size > 1) view.showLikeChooser(tweet)
                }
    }

    private fun showRetweetChooser(tweet: Tweet) {
        FenixApp.database.accountStore.getImmediate()
                ?.let { accounts ->
                    if (accounts.size > 1) view.showRetweetChooser(tweet)
                }
    }

    /**
     * Uses the current account's id and client. Success is ignored and only errors are logged.
     */
    private fun toggleLike(tweet: Tweet) {
        toggleLike(tweet, currentAccount.id, twitterClient, tweetsStore, mentions)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({}, { e -> Timber.e(e, "Cannot toggle like") })
                .addTo(subscriptions)
    }

    /**
     * Reads the last-read id persisted for this column, which saveLastRead writes.
     */
    val lastRead: Long?
        get() = columnStore.getLastReadId(column)

    /**
     * Uses the given account's own client rather than the current one. The confirmation is shown
     * only when that account differs from currentAccount, so a like made with the current account
     * shows nothing.
     */
    fun like(account: Account, tweet: Tweet) {
        val client = FenixApp.api.twitterClient(account)
        toggleLike(tweet, account.id, client, tweetsStore, mentions)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ _: Tweet -> if (account != currentAccount) view.showLikeSuccessful(account) }, { e -> Timber.e(e, "Cannot toggle like") })
                .addTo(subscriptions)
    }

    fun loadMore() {
    }

    /**
     * Retweet and Like act at once with the current account, while the Chooser variants first
     * check the account count. Only media clicks pass a start position to routeEntity.
     */
    fun onColumnEvent(event : ColumnEvent) {
        when(event) {
            is ColumnEvent.TweetClick -> view.navigateToTweet(event.tweet)
            is ColumnEvent.UserClick -> view.navigateToUser(event.user)
            is ColumnEvent.MediaEntityClick -> view.routeEntity(routeEntity(event.entity, event.tweet, startPosition = event.startPosition))
            is ColumnEvent.DisplayEntityClick -> view.routeEntity(routeEntity(event.entity, event.tweet))
            is ColumnEvent.Reply -> view.reply(event.tweet)
            is ColumnEvent.Quote -> view.quote(event.tweet)
            is ColumnEvent.Retweet -> toggleRetweet(event.tweet)
            is ColumnEvent.Like -> toggleLike(event.tweet)
            is ColumnEvent.TweetActions -> view.showTweetActions(event.tweet)
            is ColumnEvent.DisplayEntityLongClick -> view.showEntityActions(event.entity, event.tweet)
            is ColumnEvent.RetweetChooser -> showRetweetChooser(event.tweet)
            is ColumnEvent.LikeChooser -> showLikeChooser(event.tweet)
        }
    }

    fun retweet(account: Account, tweet: Tweet) {
        val client = FenixApp.api.twitterClient(account)
        toggleRetweet(tweet, account.id, client, tweetsStore, mentions)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ _: Tweet -> if (account != currentAccount) view.showRetweetSuccessful(account) }, { e -> Timber.e(e, "Cannot toggle retweet") })
                .addTo(subscriptions)
    }

    /**
     * A null id from the view leaves the stored value unchanged. It is called from the scroll-idle
     * stream on the IO scheduler, so the store write runs off the main thread.
     */
    fun saveLastRead() {
        val lastReadId = view.lastRead()
        if (lastReadId != null) {
            Timber.d("SAVING LAST READ $lastReadId")
            columnStore.updateLastReadId(column, lastReadId)
        }
    }

    fun showThread(tweet: Tweet) = view.showThread(tweet)

    private fun toggleRetweet(tweet: Tweet) {
        toggleRetweet(tweet, currentAccount.id, twitterClient, tweetsStore, mentions)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({}, { e -> Timber.e(e, "Cannot toggle retweet") })
                .addTo(subscriptions)
    }

    override fun start() {
        super.start()

        (if(column.type == Column.Type.ACTIVITY) {
            // combineLatest emits only after both stores have emitted once, then again on each
            // change of either. For example, an activity at 10:05 and a mention at 10:07 give
            // [mention, activity].
            Observable.combineLatest(activities.get(column.accountId), mentions.get(column.accountId), { activityList, mentionList ->
                (activityList.map { AccountInteraction.Activity(it) } + mentionList.map { AccountInteraction.Mention(it) })
                        .sortedByDescending { it.time }
            })
        } else {
            // Other column types show only activities, wrapped and sorted the same way.
            activities.get(column.accountId).map { activityList -> activityList.map { AccountInteraction.Activity(it) } .sortedByDescending { it.time } }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
            list -> view.showActivity(list)
        }, { e ->
            Timber.e(e, "Cannot load column $column")
        }).addTo(subscriptions)

        // observeOn moves each refresh signal to IO before doOnNext, so the updaters run one after
        // the other off the main thread. An exception in either goes to the error handler, which
        // still calls refreshFinished, and ends this subscription, so later refresh signals are
        // not handled.
        view.onRefresh()
                .observeOn(Schedulers.io())
                .doOnNext {
                    updater.update()
                    if(column.type == Column.Type.ACTIVITY) {
                        mentionsUpdater.update()
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.refreshFinished()
                }, { e ->
                    view.refreshFinished()
                    Timber.e(e, "There was a fatal error when updating column $column")
                }).addTo(subscriptions)

        // Each scroll-idle signal persists the current last-read position.
        view.scrollIdle()
                .observeOn(Schedulers.io())
                .subscribe({ saveLastRead() })
                .addTo(subscriptions)
    }

    /**
     * The presenter's needs from its screen: navigation and dialogs, the refresh and scroll-idle
     * streams it subscribes to in start(), and the last-read id it persists.
     */
    interface View {
        fun lastRead() : Long?
        fun navigateToTweet(tweet: Tweet)
        fun navigateToUser(user: User)
        fun onRefresh() : Observable<Unit>
        fun quote(tweet: Tweet)
        fun refreshFinished()
        fun reply(tweet: Tweet)
        fun routeEntity(route: DisplayEntityRoute?)
        /**
         * The overload is chosen by the static return type of the routeEntity call in
         * onColumnEvent. A null route is accepted.
         */
        fun routeEntity(route: MediaEntityRoute?)
        fun scrollIdle(): Observable<Unit>
        fun showLikeChooser(tweet: Tweet)
        fun showRetweetChooser(tweet: Tweet)
        fun showLikeSuccessful(account: Account)
        fun showRetweetSuccessful(account: Account)
        fun showThread(tweet: Tweet)
        fun showTweetActions(tweet: Tweet)
        fun showEntityActions(entity: DisplayEntity, tweet: Tweet)
        fun showActivity(activity: List<AccountInteraction>)
    }
}
