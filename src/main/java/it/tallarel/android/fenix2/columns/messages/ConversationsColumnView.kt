/*
 * Column showing conversations, acting as the View side of a ConversationsPresenter. Construction
 * inflates view_column, and attaching to a window wires the list, adapter, click handling and
 * dividers, then starts the presenter. The presenter calls back through setLoading,
 * showConversations and refreshFinished, and detaching stops it. Pull-to-refresh events from both
 * refresh layouts feed the presenter through onRefresh.
 */
package it.tallarel.android.fenix2.columns.messages

import android.content.Context
import android.os.Parcelable
import android.view.LayoutInflater
import androidx.recyclerview.widget.LinearLayoutManager
import com.jakewharton.rxbinding.support.v4.widget.refreshes
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.columns.view.BaseColumnView
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.Conversation
import it.tallarel.android.fenix2.messages.ConversationDetailActivity
import it.tallarel.android.fenix2.peek.PeekEvent
import kotlinx.android.synthetic.main.view_column.view.*
import rx.Observable

class ConversationsColumnView(context: Context,
                              override val column: Column?,
                              onPeekListener: (PeekEvent) -> Unit) :
        BaseColumnView(context),
        ConversationsPresenter.View {

  private val presenter = ConversationsPresenter(column, this)
  private val adapter = ConversationsAdapter()

  init {
    LayoutInflater
        .from(context)
        .inflate(R.layout.view_column, this, true)
    emptyView.setText(R.string.no_messages)
  }

  override fun goToTop() {
    list.scrollToPosition(0)
  }

  /**
   * presenter.start() runs last so that the list already has its adapter when the first
   * showConversations arrives.
   */
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    list.layoutManager = LinearLayoutManager(context)
    list.adapter = adapter
    adapter.setOnItemClick { item, _ ->
      ConversationDetailActivity.start(context, item.lastMessage.user)
    }
    list.addItemDecoration(ConversationDividerDecoration(context))

    presenter.start()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    presenter.stop()
  }

  /**
   * Merging both sources lets a pull on either the list or the empty state trigger the same
   * refresh.
   */
  override fun onRefresh(): Observable<Unit> =
      refreshView.refreshes().mergeWith(emptyRefreshView.refreshes())

  override fun refreshFinished() {
    refreshView.isRefreshing = false
    emptyRefreshView.isRefreshing = false
  }

  /**
   * No state is kept across saves, and restoreState ignores whatever it is given.
   */
  override fun saveState() = null

  override fun restoreState(state: Parcelable?) {
    // NOOP
  }

  override fun setLoading(loading: Boolean) {
    refreshView.isRefreshing = loading
    emptyRefreshView.isRefreshing = loading
  }

  override fun showConversations(conversations: List<Conversation>) {
    adapter.set(conversations)
    // These indices select children of the inflated view_column layout. An empty list shows child
    // 2; any other list shows child 1.
    displayedChild = if (conversations.isEmpty()) {
      2
    } else {
      1
    }
  }

  override fun unreadCount() = presenter.unreadCount()
}
