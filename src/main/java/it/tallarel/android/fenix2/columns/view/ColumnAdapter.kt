/*
 * Feeds a RecyclerView of TweetView rows from an in-memory tweet list and turns row gestures and
 * view events into ColumnEvent callbacks. At most one row is expanded at a time, and
 * expandedPosition tracks it. Toggling sends COLLAPSE and EXPAND payloads so that the partial
 * onBindViewHolder changes only those rows instead of rebinding them. When the
 * alwaysShowTweetActions setting is on, toggling does nothing and every row binds expanded. append
 * and setItems remember the expanded tweet by id and restore its position after the list changes.
 */
package it.tallarel.android.fenix2.columns.view

import android.content.Context
import android.transition.AutoTransition
import android.transition.Transition
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils

import androidx.recyclerview.widget.RecyclerView

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.peek.PeekEvent
import it.tallarel.android.fenix2.tweet.TweetView
import it.tallarel.android.fenix2.tweet.TweetViewEvent
import it.tallarel.android.fenix2.tweet.TweetViewGestures
import it.tallarel.android.fenix2.tweet.TweetViewGestures.Action.*
import it.tallarel.android.utils.view.TransitionListenerAdapter

class ColumnAdapter(context: Context, listView: RecyclerView, private val columnAnimator: ColumnAnimator,
                    private val onColumnEventListener: (ColumnEvent) -> Unit,
                    private val onPeekListener: (PeekEvent) -> Unit) : RecyclerView.Adapter<ColumnAdapterViewHolder>() {

    private val items = mutableListOf<Tweet>()
    private val alwaysShowTweetActions = FenixApp.settings.alwaysShowTweetActions
    private val COLLAPSE = 1
    private val EXPAND = 2
    /**
     * Index of the single expanded row, or NO_POSITION when there is none. Because it is a
     * position and not an id, it has to be remapped whenever items change.
     */
    private var expandedPosition = RecyclerView.NO_POSITION
    private val expandCollapse = AutoTransition()
    private var interpolator = AnimationUtils.loadInterpolator(context, android.R.interpolator.fast_out_slow_in)
    //Consumes every touch while attached
    private val touchEater = View.OnTouchListener { _, _ -> true }

    init {
        // Stable ids come from Tweet.id through getItemId, so each tweet in items needs a distinct
        // id.
        setHasStableIds(true)
        expandCollapse.duration = 100
        expandCollapse.interpolator = interpolator
        expandCollapse.addListener(object : TransitionListenerAdapter() {
            override fun onTransitionStart(transition: Transition) {
                //Disable touches during the animation
                listView.setOnTouchListener(touchEater)
            }

            override fun onTransitionEnd(transition: Transition) {
                columnAnimator.setAnimateMoves(true) //Re-enable animation moves on column adapter/recyclerview
                listView.setOnTouchListener(null) //Allow taps
            }
        })
    }

    /**
     * Takes an adapter position and first collapses the currently expanded row, if any. If the
     * given row was not the expanded one, it becomes expanded; otherwise expansion is cleared, so
     * a second toggle on the same row closes it. Example: with row 3 expanded, toggling 5
     * collapses 3, expands 5 and sets expandedPosition to 5. Toggling 5 again collapses 5 and sets
     * it to NO_POSITION.
     */
    private val toggleActions: (Int) -> Unit = {
        if (!alwaysShowTweetActions) {
            if(expandedPosition != RecyclerView.NO_POSITION)
                notifyItemChanged(expandedPosition, COLLAPSE)
            if (expandedPosition != it) {
                expandedPosition = it
                notifyItemChanged(it, EXPAND)
            } else {
                expandedPosition = RecyclerView.NO_POSITION
            }
        }
    }

    override fun getItemCount() = items.size

    override fun getItemId(position: Int) = items[position].id

    override fun getItemViewType(position: Int): Int {
        // Returns 1 for tweets with an autoplayable video and 0 otherwise; onCreateViewHolder
        // picks the holder class from this value.
        return if (items[position].hasAutoplayableVideo()) 1 else 0
    }

    override fun onBindViewHolder(holder: ColumnAdapterViewHolder, position: Int) {
        // A full bind takes the expanded state from the setting or from a match with
        // expandedPosition.
        holder.bindTo(items[position], alwaysShowTweetActions || position == expandedPosition)
    }

    override fun onBindViewHolder(holder: ColumnAdapterViewHolder, position: Int, payloads: List<Any>) {
        // Payload binds only flip the expanded state of an existing row. If merged payloads hold
        // both values, EXPAND wins. Any other payload, or none, falls back to a full bind.
        if (payloads.contains(EXPAND))
            (holder.itemView as TweetView).expand(animated = true)
        else if (payloads.contains(COLLAPSE)) {
            (holder.itemView as TweetView).collapse()
        } else {
            onBindViewHolder(holder, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColumnAdapterViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = inflater.inflate(R.layout.view_tweet_row, parent, false) as TweetView

        val holder =
                if (viewType == 0)
                    ColumnAdapterViewHolder(view)
                else
                    ColumnAutoplayAdapterViewHolder(view)

        // Shared by the quick-actions gesture and showDetails. It turns off animated moves on the
        // column animator before toggling, then requests focus for the row and returns whether
        // focus was taken.
        fun expandActions(): Boolean {
            columnAnimator.setAnimateMoves(false)
            toggleActions(holder.adapterPosition)
            return view.requestFocus()
        }

        // When actions are not always shown, a details tap on an expanded row collapses it instead
        // of opening the tweet; otherwise the tap reports TweetClick.
        fun showDetails() {
            if (!alwaysShowTweetActions && view.isExpanded) {
                expandActions()
            } else {
                tweetEventListener(TweetViewEvent.TweetClick, holder.adapterPosition)
            }
        }

        // Maps gesture actions to handlers; any action not listed here is ignored.
        TweetViewGestures(view, {
            when (it) {
                SHOW_DETAILS -> showDetails()
                SHOW_QUICK_ACTIONS -> expandActions()
                REPLY -> tweetEventListener(TweetViewEvent.Reply, holder.adapterPosition)
                QUOTE -> tweetEventListener(TweetViewEvent.Quote, holder.adapterPosition)
                RETWEET -> tweetEventListener(TweetViewEvent.Retweet, holder.adapterPosition)
                LIKE -> tweetEventListener(TweetViewEvent.Like, holder.adapterPosition)
                else -> null
            }
        })

        // The position is read from holder.adapterPosition when each event fires, not when the
        // holder is created, because the holder is reused for different rows.
        view.setOnEventListener({
            tweetEventListener(it, holder.adapterPosition)
        })

        view.setOnPeekListener({
            onPeekListener(it)
        })

        return holder
    }

    fun append(tweets: List<Tweet>) {
        //Keep the expanded tweet expanded across the full data swap
        val currentlyExpandedId = if (expandedPosition != RecyclerView.NO_POSITION) {
            // The id is read before items is mutated, since getItemId indexes the current list.
            val id = getItemId(expandedPosition)
            expandedPosition = RecyclerView.NO_POSITION
            id
        } else {
            RecyclerView.NO_ID
        }

        items.addAll(tweets)

        // After appending, the expanded tweet is looked up again by id; if it is not found, no row
        // stays expanded.
        if (currentlyExpandedId != RecyclerView.NO_ID) {
            findPositionForId(currentlyExpandedId)?.let { expandedPosition = it }
        }

        notifyDataSetChanged()
    }

    /**
     * Empties the list and drops any expansion.
     */
    fun clear() {
        items.clear()
        expandedPosition = RecyclerView.NO_POSITION
        notifyDataSetChanged()
    }

    /**
     * Linear scan that returns the first index whose tweet id equals id. It returns null when no
     * tweet matches, which includes a null id.
     */
    fun findPositionForId(id: Long?): Int? {
        val pos = items.indexOfFirst { it.id == id }

        return if (pos < 0) {
            null
        } else {
            pos
        }
    }

    /**
     * Returns null for an out-of-range position instead of throwing.
     */
    fun get(position: Int) = items.getOrNull(position)

    fun isEmpty() = items.isEmpty()

    /**
     * Replaces the whole list and keeps expansion the same way append does, except that the
     * expanded tweet can move or vanish. Example: if id 42 was expanded at position 2 and the new
     * list holds it at 7, expandedPosition becomes 7.
     */
    fun setItems(tweets: List<Tweet>) {
        val currentlyExpandedId = if (expandedPosition != RecyclerView.NO_POSITION) {
            val id = getItemId(expandedPosition)
            expandedPosition = RecyclerView.NO_POSITION
            id
        } else {
            RecyclerView.NO_ID
        }

        items.clear()
        items.addAll(tweets)

        if (currentlyExpandedId != RecyclerView.NO_ID) {
            findPositionForId(currentlyExpandedId)?.let { expandedPosition = it }
        }

        notifyDataSetChanged()
    }

    /**
     * Translates a TweetView event at an adapter position into a ColumnEvent. A position outside
     * items, such as NO_POSITION, drops the event. Cases that need a quoted tweet, retweeter or
     * quoted user yield null when that part is missing, and SourceClick always yields null.
     */
    private val tweetEventListener: (TweetViewEvent, Int) -> Unit = { type, position ->
        items.getOrNull(position)?.let {
            val e = when (type) {
                TweetViewEvent.TweetClick -> ColumnEvent.TweetClick(it)
                TweetViewEvent.QuotedTweetClick -> it.quoteTweet?.let { quote -> ColumnEvent.TweetClick(quote) }
                TweetViewEvent.UserClick -> ColumnEvent.UserClick(it.user)
                TweetViewEvent.RetweeterClick -> it.retweeter?.let { ColumnEvent.UserClick(it) }
                TweetViewEvent.QuotedUserClick -> it.quoteTweet?.let { quote -> quote.user?.let { ColumnEvent.UserClick(it) } }
                TweetViewEvent.Reply -> ColumnEvent.Reply(it)
                TweetViewEvent.Retweet -> ColumnEvent.Retweet(it)
                TweetViewEvent.Quote -> ColumnEvent.Quote(it)
                TweetViewEvent.Like -> ColumnEvent.Like(it)
                TweetViewEvent.Actions -> ColumnEvent.TweetActions(it)
                is TweetViewEvent.DisplayEntityClick -> ColumnEvent.DisplayEntityClick(type.entity, it)
                is TweetViewEvent.MediaEntityClick -> ColumnEvent.MediaEntityClick(type.entity, it, type.sourceView, type.startPosition)
                is TweetViewEvent.QuotedMediaEntityClick -> it.quoteTweet?.let { quote -> ColumnEvent.MediaEntityClick(type.entity, quote, type.sourceView) }
                is TweetViewEvent.DisplayEntityLongClick -> ColumnEvent.DisplayEntityLongClick(type.entity, it)
                TweetViewEvent.SourceClick -> null
                TweetViewEvent.RetweetChooser -> ColumnEvent.RetweetChooser(it)
                TweetViewEvent.LikeChooser -> ColumnEvent.LikeChooser(it)
            }

            // A null event is neither reported nor collapses anything. Other events are reported
            // first; any event not listed below then calls toggleActions(expandedPosition), which
            // collapses the expanded row or leaves things unchanged when none is expanded.
            e?.let {
                onColumnEventListener(e)

                when (e) {
                //These events does not collapse/expand the cards
                    is ColumnEvent.Retweet,
                    is ColumnEvent.Like,
                    is ColumnEvent.TweetActions,
                    is ColumnEvent.RetweetChooser,
                    is ColumnEvent.LikeChooser -> {
                    }
                //All the other events collapse the views
                    else -> toggleActions(expandedPosition)
                }
            }
        }
    }

    /**
     * Replaces the tweet with the same id in place and rebinds every row; unknown ids are ignored.
     * expandedPosition stays valid because the order of items does not change.
     */
    fun updateTweet(tweet: Tweet) {
        findPositionForId(tweet.id)?.let {
            items[it] = tweet
            notifyDataSetChanged()
        }
    }
}
