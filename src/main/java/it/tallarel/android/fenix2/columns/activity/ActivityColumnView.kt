package it.tallarel.android.fenix2.columns.activity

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
import it.tallarel.android.fenix2.columns.view.BaseColumnView
import it.tallarel.android.fenix2.columns.view.ColumnAnimator
import it.tallarel.android.fenix2.columns.view.ColumnScrollState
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
 * A page of activity rows (follows, likes, retweets), merged with the mentions for ACTIVITY
 * columns. As in ColumnView, the row at the top when scrolling stops is the read position and every
 * row above it counts as unread.
 */
class ActivityColumnView(context: Context,
                         override val column: Column,
                         onPeekListener: (PeekEvent) -> Unit) : BaseColumnView(context), ActivityColumnPresenter.View {

    private val columnAnimator = ColumnAnimator()
    private val layoutManager = LinearLayoutManager(context)
    private val presenter = ActivityColumnPresenter(column, this)
    private val adapter: ActivityColumnAdapter
    private val unread = BehaviorSubject.create(0)
    private val subscriptions = CompositeSubscription()

    private var lastReadId: Long? = null
    /**
     * Set while the list shows nothing yet: the first rows scroll to this state, or to the last
     * read row when it is null.
     */
    private var pendingScrollState: ColumnScrollState? = null
    /**
     * The row at the top when scrolling last stopped, read on the main thread so the presenter can
     * save it from another thread.
     */
    private var topItemId: Long? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_column_tweets, this, true)
        adapter = ActivityColumnAdapter(context, list, columnAnimator, presenter::onColumnEvent, onPeekListener)
        list.layoutManager = layoutManager
        list.adapter = adapter
        list.itemAnimator = columnAnimator
        list.addItemDecoration(TweetDividerDecoration.divider(context))
        emptyView.setText(R.string.column_no_interactions)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        list.scrollEvents().subscribe {
            updateScrollbar()
        }.addTo(subscriptions)
        presenter.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        presenter.stop()
        subscriptions.clear()
    }

    private fun topScrollState(): ColumnScrollState? {
        val position = layoutManager.findFirstVisibleItemPosition()
        val interaction = adapter[position] ?: return null
        val offset = layoutManager.findViewByPosition(position)?.top ?: 0
        return ColumnScrollState(interaction.id, offset)
    }

    private fun scrollTo(state: ColumnScrollState) {
        val position = adapter.findPositionForId(state.scrollItemId)
        if (position > -1) layoutManager.scrollToPositionWithOffset(position, state.scrollOffset)
    }

    private fun updateUnread() {
        unread.onNext(adapter.findPositionForId(lastReadId).coerceAtLeast(0))
        updateScrollbar()
    }

    private fun updateScrollbar() {
        scrollbar.update(adapter.itemCount, layoutManager.findFirstVisibleItemPosition(), unread.value)
    }

    private fun fragmentManager() = (context as FragmentActivity).supportFragmentManager

    // BaseColumnView

    override fun setLoading(loading: Boolean) {
        refreshView.isRefreshing = loading
        emptyRefreshView.isRefreshing = loading
    }

    override fun goToTop() {
        list.scrollToPosition(0)
    }

    override fun restoreState(state: Parcelable?) {
        pendingScrollState = state as? ColumnScrollState
    }

    override fun saveState(): Parcelable? = topScrollState() ?: pendingScrollState

    override fun unreadCount(): Observable<Int> = unread.asObservable()

    // ActivityColumnPresenter.View

    override fun lastRead(): Long? = topItemId

    override fun navigateToTweet(tweet: Tweet) {
        TweetDetailActivity.start(context, tweet)
    }

    override fun navigateToUser(user: User) {
        UserProfileActivity.start(context, user)
    }

    override fun onRefresh(): Observable<Unit> = refreshView.refreshes().mergeWith(emptyRefreshView.refreshes())

    override fun quote(tweet: Tweet) {
        ComposeActivity.quote(context, tweet)
    }

    override fun refreshFinished() {
        setLoading(false)
    }

    override fun reply(tweet: Tweet) {
        ComposeActivity.reply(context, tweet)
    }

    override fun routeEntity(route: DisplayEntityRoute?) {
        route?.run(context)
    }

    override fun routeEntity(route: MediaEntityRoute?) {
        route?.run(context)
    }

    override fun scrollIdle(): Observable<Unit> = list.scrollStateChanges()
            .filter { it == RecyclerView.SCROLL_STATE_IDLE }
            .map {
                topItemId = adapter[layoutManager.findFirstVisibleItemPosition()]?.id
                topItemId?.let { lastReadId = it }
                updateUnread()
            }

    override fun showLikeChooser(tweet: Tweet) {
        AccountActionChooser.newInstance(R.string.like_from, tweet)
                .apply { setOnAccountSelected(presenter::like) }
                .show(fragmentManager(), null)
    }

    override fun showRetweetChooser(tweet: Tweet) {
        AccountActionChooser.newInstance(R.string.retweet_from, tweet)
                .apply { setOnAccountSelected(presenter::retweet) }
                .show(fragmentManager(), null)
    }

    override fun showLikeSuccessful(account: Account) {
        context.shortToast(context.getString(R.string.like_successful, account.screenName))
    }

    override fun showRetweetSuccessful(account: Account) {
        context.shortToast(context.getString(R.string.retweet_successful, account.screenName))
    }

    override fun showThread(tweet: Tweet) {
        ThreadActivity.start(context, tweet)
    }

    override fun showTweetActions(tweet: Tweet) {
        TweetActionsDialog.create(tweet)
                .apply { setOnViewThread(presenter::showThread) }
                .show(fragmentManager(), null)
    }

    override fun showEntityActions(entity: DisplayEntity, tweet: Tweet) {
        EntityActionsDialog.create(entity, tweet).show(fragmentManager(), null)
    }

    override fun showActivity(activity: List<AccountInteraction>) {
        // The top row stays in place when rows are added above it.
        val scrollState = if (adapter.isEmpty) {
            pendingScrollState ?: presenter.lastRead?.let { ColumnScrollState(it, 0) }
        } else {
            topScrollState()
        }
        if (adapter.isEmpty) lastReadId = presenter.lastRead
        adapter.setItems(activity)
        if (activity.isNotEmpty()) pendingScrollState = null
        scrollState?.let { scrollTo(it) }
        displayedChild = if (activity.isEmpty()) VIEW_EMPTY else VIEW_CONTENT
        updateUnread()
    }
}
