/*
 * Shows one tweet as a list: the chain of tweets it replies to, then the tweet itself, then its
 * replies, then optional loading, load-more and padding rows. Callers push data in through the add
 * and set methods, and each position is resolved by getItemViewType, which getItemId,
 * onBindViewHolder and findPositionForId all follow. Stable ids are tweet ids for tweet rows and
 * the view-type constant for every other row. A pre-draw listener on the main tweet view records
 * tweetHeight, which the padding row is later bound with.
 */
package it.tallarel.android.fenix2.detail

import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.RecyclerView
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.tweet.TweetView
import it.tallarel.android.fenix2.tweet.TweetViewEvent

/**
 * Adapter for showing a tweet with its in-reply-to chain and its replies
 */
class TweetConversationAdapter(
    private var tweet: Tweet,
    private val onEventListener: (Tweet, TweetViewEvent) -> Unit,
    private val onDetailEventListener: (Tweet, TweetDetailViewEvent) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * In-reply rows take positions 0 until inReplyTo.size, so their list index equals their
     * adapter position.
     */
    private val inReplyTo: MutableList<Reply> = mutableListOf()
    /**
     * Replies come right after the main tweet, so reply index = position - inReplyTo.size - 1.
     */
    private val replies: MutableList<Reply> = mutableListOf()
    /**
     * Starts true, so a loading row is shown until the caller clears it.
     */
    private var isLoading = true

    private var hasMore = false

    private var onLoadMore: () -> Unit = {}

    /**
     * Like setLoading and setHasMore, this does not notify the adapter, so the change only appears
     * on the next notify call.
     */
    fun setTweet(tweet: Tweet) {
        this.tweet = tweet
    }

    fun setLoading(loading: Boolean) {
        isLoading = loading
    }

    fun setHasMore(hasMore: Boolean) {
        this.hasMore = hasMore
    }

    fun setOnLoadMore(onLoadMore: () -> Unit) {
        this.onLoadMore = onLoadMore
    }

    /**
     * Parent height minus main tweet height, set once a tweet view is first measured. It stays 0
     * until then.
     */
    private var tweetHeight = 0

    init {

        // Needed for getItemId to be used.
        setHasStableIds(true)
    }

    fun addInReplies(tweets: List<Tweet>) {
        // Only the first tweet gets false as the second Reply argument, and every tweet here gets
        // true as the third.
        tweets.forEachIndexed { i, tweet -> inReplyTo.add(Reply(tweet, i != 0, true)) }
        notifyDataSetChanged()
    }

    /**
     * Adds the threaded replies and the lone replies to [replies]
     */
    fun addReplies(conversations: TweetConversation) {
        // In each thread the second argument is false only for the first tweet, and the third is
        // false only for the last. So a one-tweet thread gets false, false, like a lone reply.
        conversations.threadedReplies.forEach {
            it.forEachIndexed { i, tweet ->
                replies.add(Reply(tweet, i != 0, i != it.size - 1))
            }
        }

        conversations.loneReplies.forEach { replies.add(Reply(it, false, false)) }

        notifyDataSetChanged()
    }

    /**
     * Appends after any existing replies. Nothing is deduplicated.
     */
    fun addReplies(replies: List<Tweet>) {
        replies.forEach { this.replies.add(Reply(it, false, false)) }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // Example: 2 in-reply tweets, 3 replies, loading on, hasMore off gives 2 + 1 + 3 + 1
        // (padding) + 1 = 8 rows.
        return inReplyTo.size + 1 + replies.size +
                (if (inReplyTo.isEmpty()) 0 else 1) + (if (isLoading) 1 else 0) + (if (hasMore) 1 else 0)
    }

    /**
     * Non-tweet rows return their view-type constant, which findPositionForId matches back.
     */
    override fun getItemId(position: Int): Long {
        val viewType = getItemViewType(position)
        return if (viewType == VIEW_IN_REPLY) {
            inReplyTo[position].tweet.id
        } else if (viewType == VIEW_TWEET || viewType == VIEW_AUTOPLAY_TWEET) {
            tweet.id
        } else if (viewType == VIEW_REPLY) {
            replies[position - inReplyTo.size - 1].tweet.id
        } else {
            viewType.toLong()
        }
    }

    override fun getItemViewType(position: Int): Int {

        return when {
            position < inReplyTo.size -> VIEW_IN_REPLY
            position == inReplyTo.size -> if (tweet.hasAutoplayableVideo()) VIEW_AUTOPLAY_TWEET else VIEW_TWEET
            else -> {
                // With the 8-row example, lastPosition is 7: position 6 is loading, 7 is padding,
                // and 3 to 5 are replies.
                val lastPosition = itemCount - 1
                // A padding row exists only when there is an in-reply chain, so loading and
                // load-more then sit one above the end.
                if (inReplyTo.isNotEmpty()) {
                    if (isLoading && position == lastPosition - 1) {
                        VIEW_LOADING
                    } else if (hasMore && position == lastPosition - 1) {
                        VIEW_LOAD_MORE
                    } else if (position == lastPosition) {
                        VIEW_PADDING
                    } else {
                        VIEW_REPLY
                    }
                } else {
                    // With no chain, 1 tweet + 3 replies + loading gives 5 rows, and position 4 is
                    // loading.
                    if (isLoading && position == lastPosition) {
                        VIEW_LOADING
                    } else if (hasMore && position == lastPosition) {
                        VIEW_LOAD_MORE
                    } else {
                        VIEW_REPLY
                    }
                }
            }
        }
    }

    /**
     * The main tweet always sits right after the in-reply chain.
     */
    val tweetPosition get() = inReplyTo.size

    /**
     * Loading and load-more holders need no binding.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is InReplyViewHolder -> holder.bind(inReplyTo[position])
            is TweetViewHolder -> holder.bind(tweet)
            is ReplyViewHolder -> holder.bind(replies[position - inReplyTo.size - 1])
            is PaddingViewHolder -> holder.bind(tweetHeight)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_IN_REPLY -> {
                val v = inflater.inflate(R.layout.view_reply_row, parent, false) as TweetView
                InReplyViewHolder(v, onEventListener)
            }
            VIEW_TWEET, VIEW_AUTOPLAY_TWEET -> {
                val v = inflater.inflate(R.layout.view_tweet_details, parent, false) as TweetDetailView
                // The listener removes itself on its first call, so it runs once per created tweet
                // view. It then stores the leftover height and redraws all rows so the padding row
                // is rebound with it.
                v.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        v.viewTreeObserver.removeOnPreDrawListener(this)
                        tweetHeight = parent.measuredHeight - v.measuredHeight
                        notifyDataSetChanged()
                        return true
                    }
                })
                if (viewType == VIEW_TWEET) TweetViewHolder(v, onEventListener, onDetailEventListener)
                else AutoplayTweetViewHolder(v, onEventListener, onDetailEventListener)
            }

            VIEW_REPLY -> {
                val v = inflater.inflate(R.layout.view_reply_row, parent, false) as TweetView
                ReplyViewHolder(v, onEventListener)
            }
            VIEW_PADDING -> {
                val v = inflater.inflate(R.layout.view_conversation_padding, parent, false)
                PaddingViewHolder(v)
            }
            VIEW_LOADING -> {
                val v = inflater.inflate(R.layout.view_conversation_loading, parent, false)
                LoadingViewHolder(v)
            }
            VIEW_LOAD_MORE -> {
                val v = inflater.inflate(R.layout.view_conversation_load_more, parent, false)
                // Clicking the row calls the latest callback passed to setOnLoadMore, since it is
                // read when clicked.
                v.setOnClickListener { onLoadMore() }
                LoadMoreViewHolder(v)
            }
            else -> throw IllegalArgumentException()
        }
    }

    /**
     * Returns the adapter position for an id produced by getItemId, or null when nothing matches.
     */
    fun findPositionForId(tweetId: Long?): Int? {
        val id = tweet.id
        if (tweetId != null && id == tweetId) {
            return inReplyTo.size
        }
        // The null checks inside the lambdas keep a null id from matching anything.
        val inReplyPosition = inReplyTo.indexOfFirst { tweetId != null && it.tweet.id == tweetId }
        if (inReplyPosition >= 0) {
            return inReplyPosition
        }

        val replyPosition = replies.indexOfFirst { tweetId != null && it.tweet.id == tweetId }
        if (replyPosition >= 0) {
            return replyPosition + inReplyTo.size + 1
        }

        // Ids that equal the loading, load-more or padding constants resolve to the last row.
        val loadingPosition = itemCount - 1
        if (tweetId != null && (tweetId == VIEW_LOADING.toLong()) || tweetId == VIEW_LOAD_MORE.toLong()) {
            return itemCount - 1
        }

        if (tweetId != null && (tweetId == VIEW_PADDING.toLong())) {
            return loadingPosition
        }

        return null
    }

    companion object {
        /**
         * These values double as item ids for rows that show no tweet.
         */
        private const val VIEW_IN_REPLY = 0
        private const val VIEW_TWEET = 1
        private const val VIEW_AUTOPLAY_TWEET = 2
        private const val VIEW_REPLY = 3
        private const val VIEW_PADDING = 4
        private const val VIEW_LOADING = 5
        private const val VIEW_LOAD_MORE = 6
    }

}
