/*
 * Feeds a tweet thread to a RecyclerView. Position 0 holds a header bound to the first tweet and
 * the thread size, and each later position p shows thread[p - 1]. setThread replaces the list and
 * redraws every row. Row views report raw TweetViewEvents with their position, and
 * tweetEventListener maps each one to a ColumnEvent for the tweet at that index before passing it
 * to onColumnEventListener. Peek events go straight to onPeekListener.
 */
package it.tallarel.android.fenix2.detail

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.columns.view.ColumnEvent
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.peek.PeekEvent
import it.tallarel.android.fenix2.tweet.TweetViewEvent

class ThreadAdapter(
        private val onColumnEventListener: (ColumnEvent) -> Unit,
        private val onPeekListener: (PeekEvent) -> Unit
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val thread = mutableListOf<Tweet>()

    // Position 0 is the header, tweets start at position 1
    override fun getItemCount(): Int = thread.size + 1

    /**
     * View type 0 is the header and 1 is a tweet row, and onCreateViewHolder branches on the same
     * values.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) 0 else 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (position) {
            0 -> {
                // The safe casts skip binding if a holder of the other type arrives for this
                // position.
                val holder = holder as? ThreadHeaderViewHolder
                holder?.bind(thread[0], thread.size)
            }
            else -> {
                val holder = holder as? ThreadViewHolder
                holder?.bind(thread[position - 1])
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, itemType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        if (itemType == 0) {
            val view = inflater.inflate(R.layout.view_thread_header, parent, false)
            return ThreadHeaderViewHolder(view)
        }
        else {
            // Listeners are set once per created holder and read adapterPosition when the event
            // fires, so they follow the holder as it is rebound to other rows.
            val tweetView = inflater.inflate(R.layout.view_thread_row, parent, false) as ThreadTweetView
            return ThreadViewHolder(tweetView).apply {
                // Subtracting 1 turns the adapter position into a thread index, so position 3
                // becomes thread[2]. A detached holder reports -1, which gives -2, and getOrNull
                // below turns that into no event.
                tweetView.setOnEventListener { event ->
                    tweetEventListener.invoke(event, adapterPosition - 1)
                }
                tweetView.setOnPeekListener {
                    onPeekListener.invoke(it)
                }
                tweetView.setOnClickListener {
                    tweetEventListener.invoke(TweetViewEvent.TweetClick, adapterPosition - 1)
                }
            }
        }
    }

    /**
     * Copies the elements into the adapter's own list, so later changes to the caller's list are
     * not seen until setThread is called again.
     */
    fun setThread(thread: List<Tweet>) {
        this.thread.clear()
        this.thread.addAll(thread)
        notifyDataSetChanged()
    }

    /**
     * Events whose quoted tweet, retweeter or quoted user is missing map to null and are dropped,
     * and so is SourceClick.
     */
    private val tweetEventListener: (TweetViewEvent, Int) -> Unit = { event, position ->
        thread.getOrNull(position)?.let { tweet ->
            val columnEvent: ColumnEvent? = when (event) {
                TweetViewEvent.TweetClick -> ColumnEvent.TweetClick(tweet)
                TweetViewEvent.QuotedTweetClick -> tweet.quoteTweet?.let {
                    ColumnEvent.TweetClick(it)
                }
                TweetViewEvent.UserClick -> ColumnEvent.UserClick(tweet.user)
                TweetViewEvent.RetweeterClick -> tweet.retweeter?.let {
                    ColumnEvent.UserClick(it)
                }
                TweetViewEvent.QuotedUserClick -> tweet.quoteTweet?.user?.let {
                    ColumnEvent.UserClick(it)
                }
                TweetViewEvent.Reply -> ColumnEvent.Reply(tweet)
                TweetViewEvent.Retweet -> ColumnEvent.Retweet(tweet)
                TweetViewEvent.Quote -> ColumnEvent.Quote(tweet)
                TweetViewEvent.Like -> ColumnEvent.Like(tweet)
                TweetViewEvent.Actions -> ColumnEvent.TweetActions(tweet)
                is TweetViewEvent.DisplayEntityClick -> ColumnEvent.DisplayEntityClick(event.entity, tweet)
                is TweetViewEvent.MediaEntityClick -> ColumnEvent.MediaEntityClick(
                        entity = event.entity,
                        tweet = tweet,
                        sourceView = event.sourceView,
                        startPosition = event.startPosition
                )
                is TweetViewEvent.QuotedMediaEntityClick -> tweet.quoteTweet?.let {
                    // Quoted media clicks pass no startPosition, unlike MediaEntityClick above, so
                    // ColumnEvent's default for that argument applies.
                    ColumnEvent.MediaEntityClick(
                            entity = event.entity,
                            tweet = it,
                            sourceView = event.sourceView
                    )
                }
                is TweetViewEvent.DisplayEntityLongClick -> ColumnEvent.DisplayEntityLongClick(event.entity, tweet)
                TweetViewEvent.SourceClick -> null
                TweetViewEvent.RetweetChooser -> ColumnEvent.RetweetChooser(tweet)
                TweetViewEvent.LikeChooser -> ColumnEvent.LikeChooser(tweet)
            }
            columnEvent?.run { onColumnEventListener.invoke(this) }
        }
    }
}
