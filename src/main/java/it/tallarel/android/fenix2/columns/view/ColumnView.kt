/*
 * Shows one column's tweets in a RecyclerView and keeps ColumnPresenter informed of where the
 * reader is. The presenter is started when the view is attached and stopped when it is detached.
 * While it runs, it pushes lists through showTweets and reads the position through lastRead and
 * the scrollIdle stream. The unread count is the adapter position of lastReadId. It is published
 * through a BehaviorSubject and also drawn by the scrollbar. A scroll state handed to restoreState
 * waits in pendingScrollState until the first non-empty list arrives, and is then cleared.
 */
package it.tallarel.android.fenix2.columns.view

import android.content.Context
import android.os.Parcelable
import android.view.LayoutInflater
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding.support.v4.widget.refreshes
import com.jakewharton.rxbinding.support.v7.widget.scrollEvents
import com.jakewharton.rxbinding.support.v7.widget.scrollStateChanges
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.compose.ComposeActivity
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.detail.ThreadActivity
import it.tallarel.android.fenix2.detail.TweetDetailActivity
import it.tallarel.android.fenix2.peek.PeekEvent
import it.tallarel.android.fenix2.tweet.AccountActionChooser
import it.tallarel.android.fenix2.tweet.TweetDividerDecoration
import it.tallarel.android.fenix2.tweet.actions.EntityActionsDialog
import it.tallarel.android.fenix2.tweet.actions.TweetActionsDialog
import it.tallarel.android.fenix2.tweet.entities.DisplayEntityRoute
import it.tallarel.android.fenix2.tweet.entities.MediaEntityRoute
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.user.UserProfileActivity
import it.tallarel.android.utils.extension.addTo
import it.tallarel.android.utils.extension.shortToast
import kotlinx.android.synthetic.main.view_column_tweets.view.*
import rx.Observable
import rx.subjects.BehaviorSubject
import rx.subscriptions.CompositeSubscription

/**
 * A page of tweets for one column. The read position is the tweet at the top of the list when
 * scrolling stops; every tweet above it counts as unread.
 */
class ColumnView(context: Context,
                 override val column: Column,
                 onPeekListener: (PeekEvent) -> Unit) : BaseColumnView(context), ColumnPresenter.View {

    /**
     * The same animator instance is given to the adapter and set as the list's item animator.
     */
    private val columnAnimator = ColumnAnimator()
    private val layoutManager = LinearLayoutManager(context)
    /**
     * The presenter is built around this view, so its callbacks arrive through the
     * ColumnPresenter.View methods below.
     */
    private val presenter = ColumnPresenter.from(column, this)
    private val adapter: ColumnAdapter
    /**
     * The subject starts at 0, so a subscriber to unreadCount gets a value at once.
     * updateScrollbar reads its current value directly.
     */
    private val unread = BehaviorSubject.create(0)
    /**
     * Holds only the scroll-events subscription. It is cleared on detach, so each attach
     * subscribes again.
     */
    private val subscriptions = CompositeSubscription()

    /**
     * Tweets above this id's adapter position count as unread. If the id is null or not in the
     * list, the count falls back to 0.
     */
    private var lastReadId: Long? = null
    /**
     * Set while the list shows nothing yet: the first tweets scroll to this state, or to the last
     * read tweet when it is null.
     */
    private var pendingScrollState: ColumnScrollState? = null
    /**
     * The tweet at the top when scrolling last stopped, read on the main thread so the presenter
     * can save it from another thread.
     */
    private var topTweetId: Long? = null

    /**
     * The layout must be inflated before the adapter is built, because list and emptyView are
     * looked up in the inflated views.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.view_column_tweets, this, true)
        adapter = ColumnAdapter(context, list, columnAnimator, presenter::onColumnEvent, onPeekListener)
        list.layoutManager = layoutManager
        list.adapter = adapter
        list.itemAnimator = columnAnimator
        list.addItemDecoration(TweetDividerDecoration.divider(context))
        emptyView.setText(R.string.column_no_tweets)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Runs on every scroll event. While the end is in range it calls loadMore again on each
        // event, so loadMore can be called many times in a row. For example, with 50 items it
        // fires once the last visible position reaches 44.
        list.scrollEvents().subscribe {
            updateScrollbar()
            // Loads the next page a few rows before the end of the list.
            if (adapter.itemCount > 0 && layoutManager.findLastVisibleItemPosition() >= adapter.itemCount - 6) {
                presenter.loadMore()
            }
        }.addTo(subscriptions)
        // The presenter starts only after the scroll subscription is in place.
        presenter.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stopping the presenter and clearing the subscriptions lets a later attach start both
        // afresh.
        presenter.stop()
        subscriptions.clear()
    }

    /**
     * Returns null when the first visible position has no tweet, for example when the list is
     * empty and the position is -1. The offset is the pixel top of that row, negative when it is
     * partly scrolled off, and 0 if its view is not laid out.
     */
    private fun topScrollState(): ColumnScrollState? {
        val position = layoutManager.findFirstVisibleItemPosition()
        val tweet = adapter.get(position) ?: return null
        val offset = layoutManager.findViewByPosition(position)?.top ?: 0
        return ColumnScrollState(tweet.id, offset)
    }

    /**
     * Does nothing if the tweet is no longer in the adapter.
     */
    private fun scrollTo(state: ColumnScrollState) {
        adapter.findPositionForId(state.scrollItemId)?.let {
            layoutManager.scrollToPositionWithOffset(it, state.scrollOffset)
        }
    }

    /**
     * For example, if the last read tweet is at position 3, the three tweets at positions 0 to 2
     * are unread.
     */
    private fun updateUnread() {
        unread.onNext(adapter.findPositionForId(lastReadId) ?: 0)
        updateScrollbar()
    }

    /**
     * The scrollbar is given the total item count, the first visible position and the current
     * unread count.
     */
    private fun updateScrollbar() {
        scrollbar.update(adapter.itemCount, layoutManager.findFirstVisibleItemPosition(), unread.value)
    }

    /**
     * Requires the view's context to be a FragmentActivity; any other context throws on the cast.
     */
    private fun fragmentManager() = (context as FragmentActivity).supportFragmentManager

    // BaseColumnView

    override fun setLoading(loading: Boolean) {
        // Both refresh views are set because either one may be showing, depending on whether the
        // list is empty.
        refreshView.isRefreshing = loading
        emptyRefreshView.isRefreshing = loading
    }

    override fun goToTop() {
        list.scrollToPosition(0)
    }

    /**
     * A null state or a state of another type sets the pending state to null.
     */
    override fun restoreState(state: Parcelable?) {
        pendingScrollState = state as? ColumnScrollState
    }

    /**
     * When nothing is shown yet, a restored state is handed back unchanged, so it survives a save
     * that comes before the first tweets arrive.
     */
    override fun saveState(): Parcelable? = topScrollState() ?: pendingScrollState

    /**
     * asObservable hides the subject, so callers can observe the count but cannot push values into
     * it.
     */
    override fun unreadCount(): Observable<Int> = unread.asObservable()

    // ColumnPresenter.View

    override fun navigateToTweet(tweet: Tweet) {
        TweetDetailActivity.start(context, tweet)
    }

    override fun navigateToUser(user: User) {
        UserProfileActivity.start(context, user)
    }

    /**
     * A pull on either the list's refresh view or the empty view's refresh view emits.
     */
    override fun onRefresh(): Observable<Unit> = refreshView.refreshes().mergeWith(emptyRefreshView.refreshes())

    /**
     * Changes only when scrolling stops (in scrollIdle), not while the list is moving.
     */
    override fun lastRead(): Long? = topTweetId

    /**
     * The reads and updates happen inside map. They run only while something is subscribed, and
     * once per subscriber for each idle event. When the top row has no tweet, topTweetId becomes
     * null but lastReadId keeps its previous value.
     */
    override fun scrollIdle(): Observable<Unit> = list.scrollStateChanges()
            .filter { it == RecyclerView.SCROLL_STATE_IDLE }
            .map {
                topTweetId = adapter.get(layoutManager.findFirstVisibleItemPosition())?.id
                topTweetId?.let { lastReadId = it }
                updateUnread()
            }

    override fun refreshFinished() {
        setLoading(false)
    }

    /**
     * Moves the read marker without scrolling the list.
     */
    override fun updateLastRead(tweetId: Long) {
        lastReadId = tweetId
        updateUnread()
    }

    /**
     * The scroll target is captured before setItems, while positions still refer to the old list.
     * For example, with an empty adapter, no pending state and lastReadId 42, the list scrolls to
     * tweet 42 with its top at offset 0. An empty list leaves the pending state in place for the
     * next load. The lastReadId parameter replaces the field even when it is null.
     */
    override fun showTweets(tweets: List<Tweet>, lastReadId: Long?) {
        // The top tweet stays in place when tweets are added above it.
        val scrollState = if (adapter.isEmpty()) {
            pendingScrollState ?: lastReadId?.let { ColumnScrollState(it, 0) }
        } else {
            topScrollState()
        }
        adapter.setItems(tweets)
        if (tweets.isNotEmpty()) pendingScrollState = null
        scrollState?.let { scrollTo(it) }
        this.lastReadId = lastReadId
        // The empty view is shown for an empty list, and the list otherwise.
        displayedChild = if (tweets.isEmpty()) VIEW_EMPTY else VIEW_CONTENT
        updateUnread()
    }

    /**
     * A null route does nothing.
     */
    override fun routeEntity(route: MediaEntityRoute?) {
        route?.run(context)
    }

    override fun routeEntity(route: DisplayEntityRoute?) {
        route?.run(context)
    }

    override fun reply(tweet: Tweet) {
        ComposeActivity.reply(context, tweet)
    }

    override fun quote(tweet: Tweet) {
        ComposeActivity.quote(context, tweet)
    }

    /**
     * The dialog's thread action calls back into presenter.showThread.
     */
    override fun showTweetActions(tweet: Tweet) {
        TweetActionsDialog.create(tweet)
                .apply { setOnViewThread(presenter::showThread) }
                .show(fragmentManager(), null)
    }

    /**
     * The account picked in the chooser is passed to presenter.retweet together with the tweet.
     */
    override fun showRetweetChooser(tweet: Tweet) {
        AccountActionChooser.newInstance(R.string.retweet_from, tweet)
                .apply { setOnAccountSelected(presenter::retweet) }
                .show(fragmentManager(), null)
    }

    override fun showRetweetSuccessful(account: Account) {
        context.shortToast(context.getString(R.string.retweet_successful, account.screenName))
    }

    /**
     * The account picked in the chooser is passed to presenter.like together with the tweet.
     */
    override fun showLikeChooser(tweet: Tweet) {
        AccountActionChooser.newInstance(R.string.like_from, tweet)
                .apply { setOnAccountSelected(presenter::like) }
                .show(fragmentManager(), null)
    }

    override fun showLikeSuccessful(account: Account) {
        context.shortToast(context.getString(R.string.like_successful, account.screenName))
    }

    override fun showThread(tweet: Tweet) {
        ThreadActivity.start(context, tweet)
    }

    override fun showEntityActions(entity: DisplayEntity, tweet: Tweet) {
        EntityActionsDialog.create(entity, tweet).show(fragmentManager(), null)
    }
}
