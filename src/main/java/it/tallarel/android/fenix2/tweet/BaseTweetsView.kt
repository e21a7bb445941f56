/*
 * An abstract animated container that shows a column of tweets in a RecyclerView and switches
 * between three children: 0 while loading, 1 when there are tweets, 2 when the list is empty. The
 * adapter sends every row interaction to one listener, which opens activities, opens dialogs or
 * starts like and retweet toggles. Each toggle runs off a per-account client and returns its
 * result on the main thread. Toggle subscriptions are collected in a composite that is cleared on
 * detach. Subclasses call loading, then showTweets or append, and implement the single-argument
 * toggleLike.
 */
package it.tallarel.android.fenix2.tweet

import android.content.Context
import android.view.LayoutInflater
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.api.twitter.toggleLike
import it.tallarel.android.fenix2.api.twitter.toggleRetweet
import it.tallarel.android.fenix2.columns.view.ColumnAdapter
import it.tallarel.android.fenix2.columns.view.ColumnAnimator
import it.tallarel.android.fenix2.columns.view.ColumnEvent
import it.tallarel.android.fenix2.compose.ComposeActivity
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.detail.ThreadActivity
import it.tallarel.android.fenix2.detail.TweetDetailActivity
import it.tallarel.android.fenix2.peek.PeekEvent
import it.tallarel.android.fenix2.tweet.actions.EntityActionsDialog
import it.tallarel.android.fenix2.tweet.actions.TweetActionsDialog
import it.tallarel.android.fenix2.tweet.entities.routeEntity
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.user.UserProfileActivity
import it.tallarel.android.fenix2.widget.BetterViewAnimator
import it.tallarel.android.fenix2.widget.Scrollable
import it.tallarel.android.utils.extension.addTo
import it.tallarel.android.utils.extension.shortToast
import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.CompositeSubscription
import timber.log.Timber

abstract class BaseTweetsView constructor(
        context: Context,
        private val onPeek: (PeekEvent) -> Unit,
        layout: Int = R.layout.view_base_tweets
) : BetterViewAnimator(context), Scrollable {

    private val columnAnimator = ColumnAnimator()
    protected val layoutManager = LinearLayoutManager(context)
    /**
     * Read once at construction, so a later account switch in settings does not change which
     * account counts as current here.
     */
    private val currentAccount = FenixApp.settings.currentAccount

    protected var subscriptions = CompositeSubscription()

    /**
     * Retweet resolves to the private two-argument toggleRetweet with the current account. Like
     * resolves to the abstract single-argument toggleLike, so the subclass picks the account.
     */
    private val eventListener: (ColumnEvent) -> Unit = { event ->
        when (event) {
            is ColumnEvent.TweetClick -> TweetDetailActivity.start(context, event.tweet)
            is ColumnEvent.UserClick -> UserProfileActivity.start(context, event.user)
            is ColumnEvent.DisplayEntityClick -> routeEntity(event.entity, event.tweet)?.run(context)
            is ColumnEvent.MediaEntityClick -> routeEntity(event.entity, event.tweet, event.sourceView, event.startPosition)?.run(context)
            is ColumnEvent.Reply -> ComposeActivity.reply(context, event.tweet)
            is ColumnEvent.Quote -> ComposeActivity.quote(context, event.tweet)
            is ColumnEvent.Retweet -> toggleRetweet(currentAccount, event.tweet)
            is ColumnEvent.Like -> toggleLike(event.tweet)
            is ColumnEvent.TweetActions -> showTweetActions(event.tweet)
            is ColumnEvent.DisplayEntityLongClick -> showEntityActions(event.entity, event.tweet)
            is ColumnEvent.RetweetChooser -> showRetweetChooser(event.tweet)
            is ColumnEvent.LikeChooser -> showLikeChooser(event.tweet)
        }
    }

    protected val list: RecyclerView
    protected val adapter: ColumnAdapter

    /**
     * Property initializers run in declaration order, so columnAnimator and eventListener are
     * already set when this block hands them to the adapter. Moving this block above them would
     * pass null.
     */
    init {
        LayoutInflater.from(context).inflate(layout, this, true)
        list = findViewById(R.id.list)
        adapter = ColumnAdapter(context, list, columnAnimator, eventListener, { onPeek(it) })
        list.layoutManager = layoutManager
        list.adapter = adapter
        // The adapter and the RecyclerView share this same animator instance.
        list.itemAnimator = columnAnimator
        list.addItemDecoration(TweetDividerDecoration.divider(context))
    }

    private fun showEntityActions(entity: DisplayEntity, tweet: Tweet) {
        // The cast requires the view to be hosted by a FragmentActivity, or it throws
        // ClassCastException. The same holds for every chooser and dialog below.
        EntityActionsDialog.create(entity, tweet)
                .show((context as FragmentActivity).supportFragmentManager, null)
    }

    private fun showLikeChooser(tweet: Tweet) {
        AccountActionChooser.newInstance(R.string.retweet_from, tweet)
                .apply { setOnAccountSelected(::toggleLike) }
                .show((context as FragmentActivity).supportFragmentManager, null)
    }

    private fun showRetweetChooser(tweet: Tweet) {
        AccountActionChooser.newInstance(R.string.retweet_from, tweet)
                .apply { setOnAccountSelected(::toggleRetweet) }
                .show((context as FragmentActivity).supportFragmentManager, null)
    }

    private fun showThread(tweet: Tweet) {
        ThreadActivity.start(context, tweet)
    }

    private fun showTweetActions(tweet: Tweet) {
        TweetActionsDialog.create(tweet)
                .apply { setOnViewThread(::showThread) }
                .show((context as FragmentActivity).supportFragmentManager, null)
    }

    /**
     * Builds a client for the given account and passes it to the top-level toggleLike along with
     * the tweet store and the mentions store.
     */
    private fun toggleLike(account: Account, tweet: Tweet) {
        val tweetStore = FenixApp.database.tweetStore
        val mentions = FenixApp.database.mentions
        val client = FenixApp.api.twitterClient(account)
        val subscription = toggleLike(tweet, account.id, client, tweetStore, mentions)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The row is refreshed only when the acting account equals the one captured at
                    // construction. For any other account, a toast names it instead. Errors are
                    // only logged.
                    if (account != currentAccount) {
                        context.shortToast(context.getString(R.string.like_successful, account.screenName))
                    } else {
                        updateTweet(it)
                    }
                }, {
                    Timber.e(it, "Cannot toggle like")
                })
        // Tracked so that detaching the view cancels a toggle still in flight.
        subscription.addTo(subscriptions)
    }

    private fun toggleRetweet(account: Account, tweet: Tweet) {
        val tweetStore = FenixApp.database.tweetStore
        val mentions = FenixApp.database.mentions
        val client = FenixApp.api.twitterClient(account)
        // Mirrors toggleLike, using the retweet call and the retweet toast string.
        val subscription = toggleRetweet(tweet, account.id, client, tweetStore, mentions)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (account != currentAccount) {
                        context.shortToast(context.getString(R.string.retweet_successful, account.screenName))
                    } else {
                        updateTweet(it)
                    }
                }, {
                    Timber.e(it, "Cannot toggle retweet")
                })
        subscription.addTo(subscriptions)
    }

    /**
     * The empty check runs on the adapter after appending, not on the argument. Appending an empty
     * page to an empty adapter shows child 2, while appending one to a filled adapter keeps child
     * 1.
     */
    protected fun append(tweets: List<Tweet>) {
        adapter.append(tweets)
        if (adapter.isEmpty()) {
            displayedChild = 2
        } else {
            displayedChild = 1
        }
    }

    /**
     * Shows child 0 and resets the scroll so the next result appears from the top.
     */
    protected fun loading() {
        displayedChild = 0
        list.scrollToPosition(0)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Pending requests are cancelled but the composite stays usable, so a view that is
        // detached and reattached still tracks toggles started after reattaching.
        subscriptions.clear()
    }

    override fun scrollToTop() {
        list.scrollToPosition(0)
    }

    /**
     * Unlike append, this replaces all items and decides emptiness from the given list alone.
     */
    protected fun showTweets(tweets: List<Tweet>) {
        adapter.setItems(tweets)
        if (tweets.isEmpty()) {
            displayedChild = 2
        } else {
            displayedChild = 1
        }
    }

    /**
     * Called by the toggle callbacks with the tweet they emit; replacing the matching row is left
     * to the adapter.
     */
    fun updateTweet(tweet: Tweet) {
        adapter.updateTweet(tweet)
    }

    /**
     * Invoked for a plain like tap. The subclass chooses the account and may call updateTweet with
     * the result.
     */
    protected abstract fun toggleLike(tweet: Tweet)
}
