/*
 * Shows one tweet in a single list, together with the tweets it replies to and its replies, as the
 * view side of TweetDetailPresenter. A launch carries either a whole tweet, which is drawn at
 * once, or only an id, which leaves the list empty until the presenter calls updateTweet.
 * Presenter results come back through the View overrides, which feed the TweetConversationAdapter.
 * List clicks go the other way through two listeners that call the presenter or open dialogs and
 * screens. The presenter is created in setup, so it must exist before any listener or chooser
 * fires, and it is stopped in onDestroy.
 */
package it.tallarel.android.fenix2.detail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.compose.ComposeActivity
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.tweet.AccountActionChooser
import it.tallarel.android.fenix2.tweet.TweetViewEvent
import it.tallarel.android.fenix2.tweet.actions.EntityActionsDialog
import it.tallarel.android.fenix2.tweet.actions.TweetActionsDialog
import it.tallarel.android.fenix2.tweet.actions.TweetSourceActionsDialog
import it.tallarel.android.fenix2.tweet.entities.DisplayEntityRoute
import it.tallarel.android.fenix2.tweet.entities.MediaEntityRoute
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.user.UserProfileActivity
import it.tallarel.android.fenix2.util.applyCurrentTheme
import it.tallarel.android.utils.extension.shortToast
import it.tallarel.android.utils.view.SwipeToCloseHelper
import kotlinx.android.synthetic.main.activity_tweet_detail.*
import timber.log.Timber

class TweetDetailActivity : AppCompatActivity(), TweetDetailPresenter.View  {

    private var repliesLoaded = false
    private var inReplyToLoaded = false
    private lateinit var presenter: TweetDetailPresenter

    companion object {
        /**
         * Sends only the id under the "id" extra, so the presenter has to load the tweet before
         * anything is drawn.
         */
        fun start(context: Context, tweetId: Long) {
            val intent = Intent(context, TweetDetailActivity::class.java)
            intent.putExtra("id", tweetId)
            context.startActivity(intent)
        }

        /**
         * Sends the whole tweet under "tweet", so the list can be built before any load; onCreate
         * checks this extra first.
         */
        fun start(context: Context, tweet: Tweet) {
            val intent = Intent(context, TweetDetailActivity::class.java)
            intent.putExtra("tweet", tweet)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView, so whatever it sets is in place before
        // the layout is inflated.
        applyCurrentTheme()

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tweet_detail)

        SwipeToCloseHelper.attach(this)

        if (intent.hasExtra("tweet")) {
            val tweet = intent.getParcelableExtra<Tweet>("tweet")!!
            setup(tweet)
        } else {
            // The default of -1 marks a missing id; any id of 0 or more is loaded, otherwise the
            // activity finishes without creating a presenter.
            val tweetId = intent.getLongExtra("id", -1L)
            if (tweetId > -1) {
                setup(tweetId)
            } else finish()
        }

    }

    /**
     * No adapter is set here; updateTweet builds it when the presenter delivers the tweet.
     */
    private fun setup(tweetId: Long) {
        presenter = TweetDetailPresenter(this, tweetId).apply { start() }
    }

    private fun setup(tweet: Tweet) {
        setupConversationView(tweet)
        // Switches the animator to its second child, as updateTweet does once data arrives, so a
        // tweet that was passed in is shown at once.
        contentAnimator.displayedChild = 1

        // The adapter is set before start(), so callbacks made during start find it in place.
        presenter = TweetDetailPresenter(this, tweet).apply { start() }
    }

    private fun setupConversationView(tweet: Tweet) {
        // The adapter gets the main tweet and both listeners, so every click in the list is routed
        // through this activity.
        val adapter = TweetConversationAdapter(tweet, onEventListener, onDetailEventListener)
        conversationView.layoutManager = LinearLayoutManager(this)
        conversationView.adapter = adapter
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter is never created when the activity finishes without a tweet or id
        if (::presenter.isInitialized) {
            presenter.stop()
        }
    }

    /**
     * The chooser asks which account to use; the chosen account and tweet go to presenter.like,
     * and success comes back through showLikeSuccessful.
     */
    private fun showLikeChooser(tweet: Tweet) {
        AccountActionChooser.newInstance(R.string.like_from, tweet).apply {
            setOnAccountSelected {account, tweet ->
                presenter.like(account, tweet)
            }
        }.show(supportFragmentManager, null)
    }

    private fun showRetweetChooser(tweet: Tweet) {
        AccountActionChooser.newInstance(R.string.retweet_from, tweet).apply {
            setOnAccountSelected {account, tweet ->
                presenter.retweet(account, tweet)
            }
        }.show(supportFragmentManager, null)
    }

    /**
     * The dialog's view-thread option opens ThreadActivity for the tweet it reports.
     */
    private fun showTweetActions(tweet: Tweet) {
        TweetActionsDialog.create(tweet).apply {
            setOnViewThread { tweet -> showThread(tweet) }
        }.show(supportFragmentManager, null)
    }

    fun showThread(tweet: Tweet) {
        ThreadActivity.start(this, tweet)
    }

    override fun updateTweet(tweet: Tweet) {
        // On the id path this is the first point where the tweet is known, so the adapter is built
        // here, once.
        if (conversationView.adapter == null) {
            setupConversationView(tweet)
        }
        (conversationView.adapter as TweetConversationAdapter).apply {
            setTweet(tweet)
            notifyDataSetChanged()
        }
        contentAnimator.displayedChild = 1
    }

    /**
     * Casts the adapter without a null check, so this must only come after setup(tweet) or
     * updateTweet has built it.
     */
    override fun showInReplyTo(tweets: List<Tweet>) {
        if (tweets.isEmpty()) return

        val adapter = conversationView.adapter as TweetConversationAdapter
        // Earlier tweets are inserted above the main one; scrolling to tweetPosition keeps the
        // main tweet at the top instead of the first inserted tweet.
        adapter.addInReplies(tweets)
        (conversationView.layoutManager as LinearLayoutManager).also { lm ->
            lm.scrollToPositionWithOffset(adapter.tweetPosition, 0)
        }
    }

    /**
     * A null or empty result only clears the loading row and restores the scroll position.
     */
    override fun showReplies(conversations: TweetConversation?) {
        val adapter = conversationView.adapter as TweetConversationAdapter

        adapter.setLoading(false)

        // Captured before replies are inserted, so the same item can be found again afterwards.
        val scrollState = saveScrollState()

        if (conversations != null && !conversations.isEmpty()) {
            adapter.addReplies(conversations)
            (conversationView.layoutManager as LinearLayoutManager).also { lm ->
                lm.scrollToPositionWithOffset(adapter.tweetPosition, 0)
            }
            // hasMore decides whether the load-more row shows; the listener is replaced with each
            // batch, so it always holds that batch's cursor.
            adapter.setHasMore(conversations.hasMore)
            adapter.setOnLoadMore {
                // Hides the load-more row and shows loading before the request, so a second tap
                // cannot send the same cursor twice.
                adapter.setLoading(true)
                adapter.setHasMore(false)
                adapter.notifyDataSetChanged()
                presenter.loadMoreReplies(conversations.tweet, conversations.nextCursor)
            }
        }
        adapter.notifyDataSetChanged()

        // Runs after the scroll to tweetPosition, so a saved anchor wins. For example, if item id
        // 42 was first with top -30, after the insert the list moves to 42's new position with
        // offset -30.
        scrollState?.let {
            restoreScrollState(it)
        }


    }

    // Remembers the first visible item id and its top offset
    private fun saveScrollState(): Pair<Long, Int>? {
        val lm = conversationView.layoutManager as LinearLayoutManager

        val firstVisibleItemPosition = lm.findFirstVisibleItemPosition()
        // Without a laid-out holder at that position, such as in an empty list, nothing is saved
        // and null is returned.
        val holder = conversationView.findViewHolderForLayoutPosition(firstVisibleItemPosition)

        if (holder != null) {
            // The decorated top counts item decorations and is negative when the item is partly
            // scrolled off the top.
            val offset = lm.getDecoratedTop(holder.itemView)
            return Pair(holder.itemId, offset)
        }
        return null
    }
    private fun restoreScrollState(scrollState: Pair<Long, Int>) {
        val adapter = conversationView.adapter as TweetConversationAdapter
        val lm = conversationView.layoutManager as LinearLayoutManager
        // A null position means the item is gone from the adapter, and the scroll is left as it
        // is.
        val position = adapter.findPositionForId(scrollState.first)
        if (position != null) {
            lm.scrollToPositionWithOffset(position, scrollState.second)
        }
    }

    override fun showRetweetSuccessful(account: Account) {
        shortToast(getString(R.string.retweet_successful, account.screenName))
    }
    override fun showLikeSuccessful(account: Account) {
        shortToast(getString(R.string.like_successful, account.screenName))
    }


    override fun tweetNotFound() {
        // A safe cast, because on the id path the tweet may not be found before any adapter
        // exists.
        val adapter = conversationView.adapter as? TweetConversationAdapter
        adapter?.apply {
            setLoading(false)
            notifyDataSetChanged()
        }
        shortToast("Tweet not found.")
    }

    /**
     * Tweet, user and entity clicks go to the presenter; a source click opens a dialog here, and
     * any other event is ignored.
     */
    private val onEventListener: (Tweet, TweetViewEvent) -> Unit = { tweet, event ->
        Timber.d("TWEET EVENT $event")
        when (event) {
            is TweetViewEvent.TweetClick -> presenter.tweetClick(tweet)
            is TweetViewEvent.UserClick -> presenter.userClick(tweet.user)
            is TweetViewEvent.RetweeterClick -> presenter.userClick(tweet.retweeter)
            is TweetViewEvent.QuotedTweetClick -> presenter.tweetClick(tweet.quoteTweet)
            is TweetViewEvent.QuotedUserClick -> presenter.userClick(tweet.quoteTweet?.user)
            is TweetViewEvent.DisplayEntityClick -> presenter.entityClick(event.entity, tweet)
            is TweetViewEvent.MediaEntityClick -> presenter.entityClick(event.entity, tweet, event.sourceView, event.startPosition)
            is TweetViewEvent.QuotedMediaEntityClick -> presenter.entityClick(event.entity, tweet.quoteTweet, event.sourceView)
            is TweetViewEvent.DisplayEntityLongClick -> presenter.entityLongClick(event.entity, tweet)
            // SourceClick is matched as a single object, not with is, so it carries no data beyond
            // the tweet.
            TweetViewEvent.SourceClick -> TweetSourceActionsDialog.create(tweet).show(supportFragmentManager, null)
            else -> Unit
        }
    }

    /**
     * Reply and quote open the composer directly; the toggles go to the presenter without the
     * tweet; the menu and choosers open dialogs here.
     */
    private val onDetailEventListener: (Tweet, TweetDetailViewEvent) -> Unit = { tweet, event ->
        when (event) {
            TweetDetailViewEvent.Reply -> ComposeActivity.reply(this@TweetDetailActivity, tweet)
            TweetDetailViewEvent.Quote -> ComposeActivity.quote(this@TweetDetailActivity, tweet)
            TweetDetailViewEvent.ToggleRetweet -> presenter.toggleRetweet()
            TweetDetailViewEvent.ToggleLike -> presenter.toggleLike()
            TweetDetailViewEvent.ShowActions -> showTweetActions(tweet)
            TweetDetailViewEvent.ShowRetweetChooser -> showRetweetChooser(tweet)
            TweetDetailViewEvent.ShowLikeChooser -> showLikeChooser(tweet)
            else -> Unit
        }
    }

    override fun navigateToTweet(tweet: Tweet) {
        // Opens a new detail screen on top of this one rather than reusing it.
        TweetDetailActivity.start(this, tweet)
    }

    override fun navigateToUser(user: User) {
        UserProfileActivity.start(this, user)
    }

    /**
     * A null route does nothing.
     */
    override fun routeEntity(route: DisplayEntityRoute?) {
        route?.run(this)
    }

    override fun routeEntity(route: MediaEntityRoute?) {
        route?.run(this)
    }

    override fun showEntityActions(entity: DisplayEntity, tweet: Tweet) {
        EntityActionsDialog.create(entity, tweet).show(supportFragmentManager, null)
    }


}
