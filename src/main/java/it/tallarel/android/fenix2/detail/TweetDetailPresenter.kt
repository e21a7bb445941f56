/*
 * Drives the detail screen for one tweet. start() fetches the tweet by id on an IO thread, saves
 * its author, retweeter and like/retweet state to the local stores, then on the main thread shows
 * it and loads the tweets it replies to and the replies beneath it. Replies by users the current
 * account has blocked are filtered out before they reach the view. Like and retweet toggles go
 * through shared helpers and replace the held tweet only when acting as the current account. Every
 * subscription is added to subscriptions, and each result reaches the screen through the nested
 * View interface.
 */
package it.tallarel.android.fenix2.detail

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.Presenter
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.api.twitter.toggleLike
import it.tallarel.android.fenix2.api.twitter.toggleRetweet
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.data.store.Mentions
import it.tallarel.android.fenix2.data.store.TweetsStore
import it.tallarel.android.fenix2.data.store.UsersStore
import it.tallarel.android.fenix2.tweet.entities.DisplayEntityRoute
import it.tallarel.android.fenix2.tweet.entities.MediaEntityRoute
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import it.tallarel.android.fenix2.tweet.entities.routeEntity
import it.tallarel.android.utils.extension.addTo
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class TweetDetailPresenter : Presenter {
    /**
     * -1 means no id is set. The View-only constructor leaves it at -1, so start() would request
     * tweet -1.
     */
    private var tweetId: Long = -1L
    private val view: TweetDetailPresenter.View
    /**
     * Set either by the Tweet constructor or by a successful start(). toggleLike() and
     * toggleRetweet() read it and throw if neither has happened yet.
     */
    private lateinit var tweet: Tweet
    /**
     * Read once when the presenter is built. twitterClient below is created for this account, so
     * later account switches do not affect this presenter.
     */
    private val currentAccount: Account = FenixApp.settings.currentAccount
    private val userStore: UsersStore = FenixApp.database.userStore
    private val mentions: Mentions = FenixApp.database.mentions
    private val tweetStore: TweetsStore = FenixApp.database.tweetStore
    private val twitterClient: TwitterClient = FenixApp.api.twitterClient(currentAccount)

    constructor(view: TweetDetailPresenter.View) {
        this.view = view
    }

    constructor(view: TweetDetailPresenter.View, tweet: Tweet) : this(view) {
        this.tweet = tweet
        tweetId = this.tweet.id
    }

    constructor(view: TweetDetailPresenter.View, id: Long) : this(view) {
        tweetId = id
    }

    private fun buildThread(tweet: Tweet): List<Tweet> {
        val replies = tweetStore.findReplies(tweet).sortedBy { it.id }
        return listOf(tweet) +
                replies.map { buildThread(it) }.flatten()
    }

    private fun loadConversation(tweet: Tweet) {
        // The two requests run independently, and on failure each falls back differently:
        // in-reply-to tweets become an empty list, while replies become null.
        Observable.defer {
            Observable.just(twitterClient.getInReplyTo(tweet, currentAccount.id))
        }.subscribeOn(Schedulers.io()).doOnNext {
        }.observeOn(AndroidSchedulers.mainThread()).subscribe({
            view.showInReplyTo(it)
        }, {
            Timber.e(it, "Cannot retrieve in reply to tweets")
            view.showInReplyTo(emptyList())
        }).addTo(subscriptions)

        Observable.defer {
            Observable.just(loadReplies(tweet, currentAccount.id))
        }.subscribeOn(Schedulers.io()).doOnNext {
        }.observeOn(AndroidSchedulers.mainThread()).subscribe({
            view.showReplies(it)
        }, {
            Timber.e(it, "Cannot retrieve replies to tweets")
            view.showReplies(null)
        }).addTo(subscriptions)
    }

    // Drops replies written by users blocked from the current account
    private fun loadReplies(tweet: Tweet, accountId: Long): TweetConversation? {
        var conversation = twitterClient.getReplies(
            tweet, accountId
        )
        val blockedUsers = userStore.getBlockedUsersImmediate(currentAccount.id)
        val blockedIds = blockedUsers.map { it.id }
        if (blockedIds.isNotEmpty()) {
            val t = conversation!!.tweet
            // A threaded chain is dropped whole if any tweet in it is by a blocked user, while
            // lone replies are removed one by one. Example: with blocked ids {42}, the chain
            // [reply by 7, reply by 42] disappears entirely.
            val r = conversation!!.threadedReplies.filter { it.none { blockedIds.contains(it.user.id) } }
            val l = conversation!!.loneReplies.filter { !blockedIds.contains(it.user.id) }
            val hasMore = conversation!!.hasMore
            val next = conversation!!.nextCursor
            // Rebuilt only when the block list is non-empty. Otherwise the client's conversation
            // is returned unchanged, including hasMore and nextCursor.
            conversation = TweetConversation(t, r, l, hasMore, next)
        }
        return conversation
    }

    override fun start() {
        super.start()
        // defer delays the network call until subscription, so it runs on the IO scheduler rather
        // than the caller's thread.
        Observable.defer {
            Observable.just(twitterClient.getTweet(tweetId, currentAccount.id))
        }.subscribeOn(Schedulers.io()).doOnNext {
            // doOnNext runs on the IO thread before observeOn, so the stores are updated before
            // the view receives the tweet.
            userStore.add(currentAccount.id, it.user)
            if (it.retweeter != null) userStore.add(currentAccount.id, it.retweeter!!)
            tweetStore.toggleRetweeted(it.id, currentAccount.id, it.isRetweetedByMe, it.retweetCount)
            tweetStore.toggleLiked(it.id, currentAccount.id, it.isFavoritedByMe, it.favoriteCount)
        }.observeOn(AndroidSchedulers.mainThread()).subscribe({ item ->
            tweet = item
            view.updateTweet(item)
            loadConversation(item)
        }, {
            // Calling the view can itself throw, for example if the screen no longer accepts
            // updates. Such an exception is caught and logged so it does not escape the error
            // handler.
            try {
                Timber.e(it, "Cannot retrieve tweet")
                view.tweetNotFound()
            } catch (ex: Exception) {
                Timber.e(ex, ex.message)
            }
        }).addTo(subscriptions)
    }

    fun like(
        account: Account,
        tweet: Tweet
    ) {
        // A client built for the chosen account, so the action is sent as that account rather than
        // the current one.
        val client = FenixApp.api.twitterClient(account)
        toggleLike(tweet, account.id, client, tweetStore, mentions)
            .observeOn(AndroidSchedulers.mainThread()).subscribe({
                if (account == currentAccount) this.tweet = it
                // An action taken as another account gets a confirmation instead, because the
                // shown tweet reflects the current account's like state. this.tweet is
                // replaced above only for the current account.
                if (account != currentAccount)
                    view.showLikeSuccessful(account)
                else view.updateTweet(it)
            }, {
                Timber.e(it, "Cannot toggle like")
            }).addTo(subscriptions)

    }

    fun toggleLike() {
        // Uses the held tweet and replaces it with the result, so the next call starts from the
        // updated liked state.
        toggleLike(this.tweet, currentAccount.id, twitterClient, tweetStore, mentions)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                this.tweet = it
                view.updateTweet(it)
            }, {
                Timber.e(it, "Cannot toggle like")
            }).addTo(subscriptions)
    }

    fun loadMoreReplies(tweet: Tweet, nextCursor: String?) {
        // Applies the same blocked-user filter as loadReplies. A null conversation from the client
        // is passed straight to the view as null.
        Observable.defer {
            val conversation = twitterClient.getMoreReplies(
                tweet, currentAccount.id, nextCursor
            )
            if (conversation != null) {
                val blockedUsers = userStore.getBlockedUsersImmediate(currentAccount.id)
                val blockedIds = blockedUsers.map { it.id }
                if (blockedIds.isNotEmpty()) {
                    val t = conversation!!.tweet
                    val r = conversation!!.threadedReplies.filter { it.none { blockedIds.contains(it.user.id) } }
                    val l = conversation!!.loneReplies.filter { !blockedIds.contains(it.user.id) }
                    val hasMore = conversation!!.hasMore
                    val next = conversation!!.nextCursor
                    Observable.just(TweetConversation(t, r, l, hasMore, next))
                } else Observable.just(conversation)
            } else Observable.just(conversation)
        }.subscribeOn(Schedulers.io()).doOnNext {
        }.observeOn(AndroidSchedulers.mainThread()).subscribe({
            view.showReplies(it)
        }, {
            // Unlike the first load, a failure here is only logged and the view is not notified.
            Timber.e(it, "Cannot retrieve more replies to tweets")
        }).addTo(subscriptions)
    }

    fun toggleRetweet() {
        // Works like toggleLike(): the returned tweet replaces the held one and refreshes the
        // view.
        toggleRetweet(this.tweet, currentAccount.id, twitterClient, tweetStore, mentions)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                this.tweet = it
                view.updateTweet(it)
            }, {
                Timber.e(it, "Cannot toggle retweet")
            }).addTo(subscriptions)
    }

    fun retweet(
        account: Account,
        tweet: Tweet
    ) {
        // Same account handling as like(): the held tweet and view are updated only for the
        // current account, and any other account gets a confirmation.
        val client = FenixApp.api.twitterClient(account)
        toggleRetweet(tweet, account.id, client, tweetStore, mentions)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (account == currentAccount) this.tweet = it
                if (account != currentAccount)
                    view.showRetweetSuccessful(account)
                else view.updateTweet(it)
            }, {
                Timber.e(it, "Cannot toggle retweet")
            }).addTo(subscriptions)
    }

    fun entityClick(entity: DisplayEntity, tweet: Tweet?) {
        view.routeEntity(routeEntity(entity, tweet))
    }

    /**
     * startPosition defaults to null.
     */
    fun entityClick(
        entity: MediaEntity,
        tweet: Tweet?,
        sourceView: android.view.View?,
        startPosition: Long? = null
    ) {
        // Media clicks without a source tweet are ignored, whereas display-entity clicks pass a
        // null tweet on to routeEntity.
        if (tweet != null)
            view.routeEntity(routeEntity(entity = entity,
                sourceTweet = tweet,
                sourceView = sourceView,
                startPosition = startPosition))
    }

    fun entityLongClick(entity: DisplayEntity, tweet: Tweet) {
        view.showEntityActions(entity, tweet)
    }

    /**
     * Null tweets and users are ignored, so the view only ever receives non-null values to
     * navigate to.
     */
    fun tweetClick(tweet: Tweet?) {
        if (tweet != null) view.navigateToTweet(tweet)
    }

    fun userClick(user: User?) {
        if (user != null) view.navigateToUser(user)
    }

    /**
     * Callbacks fed by observables in this class are delivered on the Android main thread.
     */
    interface View {
        fun tweetNotFound()
        fun updateTweet(tweet: Tweet)
        fun showReplies(conversations: TweetConversation?)
        fun showInReplyTo(tweets: List<Tweet>)
        fun navigateToTweet(tweet: Tweet)
        fun navigateToUser(user: User)
        fun showEntityActions(entity: DisplayEntity, tweet: Tweet)
        fun routeEntity(route: MediaEntityRoute?)
        fun routeEntity(route: DisplayEntityRoute?)
        fun showLikeSuccessful(account: Account)
        fun showRetweetSuccessful(account: Account)
    }
}
