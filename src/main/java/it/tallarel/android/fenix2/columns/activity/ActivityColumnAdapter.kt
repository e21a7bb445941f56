/*
 * Backs a RecyclerView column that mixes activity rows and mention tweets, picking one of three
 * row layouts per item. Mention rows are TweetViews whose gestures and events are turned into
 * ColumnEvents for the host, while taps on activity rows open a profile or tweet detail screen
 * directly. At most one mention has its actions expanded at a time: expandedPosition tracks it,
 * toggleActions flips it by sending COLLAPSE or EXPAND payloads, and setItems carries it across
 * list reloads by item id.
 */
package it.tallarel.android.fenix2.columns.activity

import android.content.Context
import android.transition.AutoTransition
import android.transition.Transition
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.Interpolator
import androidx.recyclerview.widget.RecyclerView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.columns.view.ColumnAnimator
import it.tallarel.android.fenix2.columns.view.ColumnEvent
import it.tallarel.android.fenix2.data.model.Activity
import it.tallarel.android.fenix2.detail.TweetDetailActivity
import it.tallarel.android.fenix2.peek.PeekEvent
import it.tallarel.android.fenix2.settings.TweetLayoutSetting
import it.tallarel.android.fenix2.tweet.TweetView
import it.tallarel.android.fenix2.tweet.TweetViewEvent
import it.tallarel.android.fenix2.tweet.TweetViewGestures
import it.tallarel.android.fenix2.user.UserProfileActivity
import it.tallarel.android.utils.view.TransitionListenerAdapter

class ActivityColumnAdapter(
  context: Context,
  listView: RecyclerView,
  private val columnAnimator: ColumnAnimator,
  private val onColumnEventListener: (ColumnEvent) -> Unit,
  private val onPeekListener: (PeekEvent) -> Unit
) : RecyclerView.Adapter<InteractionViewHolder>() {
  private val items = ArrayList<AccountInteraction>()
  /**
   * -1 means no row is expanded; otherwise this is the index into items of the row showing its
   * actions.
   */
  private var expandedPosition = -1
  private val expandCollapse = AutoTransition().apply {
    duration = 100L
    interpolator = AnimationUtils.loadInterpolator(context, android.R.interpolator.fast_out_slow_in)
    addListener(object : TransitionListenerAdapter() {
      override fun onTransitionStart(transition: Transition) {
        listView.setOnTouchListener(touchEater)
      }

      override fun onTransitionEnd(transition: Transition) {
        columnAnimator.setAnimateMoves(true)
        listView.setOnTouchListener(null)
      }
    })
  }
  /**
   * COLLAPSE and EXPAND are payload markers for notifyItemChanged, so the partial bind can animate
   * the existing TweetView instead of rebinding it.
   */
  private val COLLAPSE = 1
  private val EXPAND = 2
  /**
   * Any tweetLayout other than REGULAR and CONDENSED selects the wide activity row; the setting is
   * read once, when the adapter is built.
   */
  private val useWideLayout =
      FenixApp.settings.tweetLayout != TweetLayoutSetting.REGULAR && FenixApp.settings.tweetLayout != TweetLayoutSetting.CONDENSED
  // Swallows all touches on the list while the expand/collapse transition runs
  private val touchEater = View.OnTouchListener { _, _ -> true }
  /**
   * Collapses the open row first, then expands position unless it is that same row, so passing
   * expandedPosition only collapses. Example: with 3 open, toggle(5) collapses 3 and expands 5;
   * toggle(3) collapses 3 and leaves -1; toggle(-1) with nothing open changes nothing.
   */
  private val toggleActions: (position: Int) -> Unit = { position: Int ->
    if (expandedPosition != -1) {
      notifyItemChanged(expandedPosition, COLLAPSE)
    }
    if (expandedPosition != position) {
      expandedPosition = position
      notifyItemChanged(position, EXPAND)
    } else {
      expandedPosition = -1
    }
  }
  /**
   * Only mention rows call this, so the cast to Mention holds. Events whose target is absent, such
   * as a quoted-tweet click on a tweet without a quote, map to null and are dropped.
   */
  private val tweetEventListener: (event: TweetViewEvent, position: Int) -> Unit = { event, position ->
    val tweet = (items[position] as AccountInteraction.Mention).mention
    val columnEvent = when (event) {
      TweetViewEvent.TweetClick -> ColumnEvent.TweetClick(tweet)
      TweetViewEvent.QuotedTweetClick -> tweet.quoteTweet?.let { ColumnEvent.TweetClick(it) }
      TweetViewEvent.UserClick -> ColumnEvent.UserClick(tweet.user)
      TweetViewEvent.RetweeterClick -> tweet.retweeter?.let { ColumnEvent.UserClick(it) }
      TweetViewEvent.QuotedUserClick -> tweet.quoteTweet?.user?.let { ColumnEvent.UserClick(it) }
      TweetViewEvent.Reply -> ColumnEvent.Reply(tweet)
      TweetViewEvent.Retweet -> ColumnEvent.Retweet(tweet)
      TweetViewEvent.Quote -> ColumnEvent.Quote(tweet)
      TweetViewEvent.Like -> ColumnEvent.Like(tweet)
      TweetViewEvent.Actions -> ColumnEvent.TweetActions(tweet)
      is TweetViewEvent.DisplayEntityClick -> ColumnEvent.DisplayEntityClick(event.entity, tweet)
      is TweetViewEvent.MediaEntityClick -> ColumnEvent.MediaEntityClick(
          event.entity, tweet, event.sourceView, event.startPosition
      )
      is TweetViewEvent.QuotedMediaEntityClick -> tweet.quoteTweet?.let {
        ColumnEvent.MediaEntityClick(
            event.entity, it, event.sourceView
        )
      }
      is TweetViewEvent.DisplayEntityLongClick -> ColumnEvent.DisplayEntityLongClick(event.entity, tweet)
      // Source clicks yield no event, so they also leave the expanded row as it is.
      TweetViewEvent.SourceClick -> null
      TweetViewEvent.RetweetChooser -> ColumnEvent.RetweetChooser(tweet)
      TweetViewEvent.LikeChooser -> ColumnEvent.LikeChooser(tweet)
    }
    columnEvent?.let {
      onColumnEventListener(it)
      when (it) {
        is ColumnEvent.Retweet, is ColumnEvent.Like, is ColumnEvent.TweetActions, is ColumnEvent.RetweetChooser -> {
          // nothing to do here
        }
        else -> toggleActions(expandedPosition)
      }
    }
  }

  init {
    // Ids come from each item's id, so they must be unique within the list for change animations
    // to track rows.
    setHasStableIds(true)
  }

  /**
   * Linear scan that returns the first match; a null id never matches, so it yields -1.
   */
  fun findPositionForId(id: Long?): Int {
    items.forEachIndexed { index, interaction ->
      if (id != null && interaction.id == id) {
        return index
      }
    }
    return -1
  }

  /**
   * Returns null for an out-of-range position instead of throwing.
   */
  operator fun get(position: Int) = items.getOrNull(position)

  override fun getItemCount() = items.size

  override fun getItemId(position: Int): Long = items[position].id

  override fun getItemViewType(position: Int) = when (items[position]) {
    is AccountInteraction.Activity -> {
      if (useWideLayout)
        R.layout.view_activity_row_wide
      else
        R.layout.view_activity_row
    }
    is AccountInteraction.Mention -> R.layout.view_tweet_row
  }

  val isEmpty: Boolean
    get() = items.isEmpty()

  override fun onBindViewHolder(holder: InteractionViewHolder, position: Int) {
    holder.bindTo(items[position], position == expandedPosition)
  }

  /**
   * Non-mention rows get a full bind first. For any holder, an EXPAND or COLLAPSE payload only
   * animates the view, with EXPAND winning if both were merged into one list; any other payload
   * list, including an empty one, falls through to a full bind.
   */
  override fun onBindViewHolder(holder: InteractionViewHolder, position: Int, payloads: List<Any>) {
    if (holder !is MentionViewHolder) {
      onBindViewHolder(holder, position)
    }
    when {
      payloads.contains(EXPAND) -> (holder.itemView as TweetView).expand()
      payloads.contains(COLLAPSE) -> (holder.itemView as TweetView).collapse()
      else -> onBindViewHolder(holder, position)
    }
  }

  /**
   * viewType is the layout resource id returned by getItemViewType, so any other value throws.
   */
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InteractionViewHolder = when (viewType) {
    R.layout.view_activity_row, R.layout.view_activity_row_wide -> {
      val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
      ActivityViewHolder(view, viewType).apply {
        itemView.setOnClickListener {
          // The position is read when the click happens, not when the row was bound, so it follows
          // later inserts and moves.
          val activity = (items[adapterPosition] as AccountInteraction.Activity).activity
          when (activity.type) {
            Activity.Type.FOLLOW -> UserProfileActivity.start(parent.context, activity.source)
            // Assumes LIKE and RETWEET activities always carry a target tweet id; a null here
            // throws.
            Activity.Type.LIKE, Activity.Type.RETWEET -> TweetDetailActivity.start(parent.context, activity.targetTweetId!!)
            else -> {
            }
          }
          // Any tap on an activity row also collapses the open mention actions.
          toggleActions(expandedPosition)
        }
        avatar.setOnClickListener {
          val activity = (items[adapterPosition] as AccountInteraction.Activity).activity
          UserProfileActivity.start(parent.context, activity.source)
          toggleActions(expandedPosition)
        }
      }
    }
    R.layout.view_tweet_row -> {
      val tweetView = LayoutInflater.from(parent.context).inflate(R.layout.view_tweet_row, parent, false) as TweetView
      val holder = MentionViewHolder(tweetView)
      // Turns off ColumnAnimator move animations before toggling and returns the requestFocus
      // result to satisfy the Boolean type.
      val expandActions: () -> Boolean = {
        columnAnimator.setAnimateMoves(false)
        toggleActions(holder.adapterPosition)
        tweetView.requestFocus()
      }
      // A tap on an expanded tweet collapses it; on a collapsed tweet it opens the details.
      val showDetails = {
        if (tweetView.isExpanded) {
          expandActions()
        } else {
          tweetEventListener(TweetViewEvent.TweetClick, holder.adapterPosition)
        }
      }
      TweetViewGestures(
          tweetView,
          { action ->
            when (action) {
              TweetViewGestures.Action.SHOW_DETAILS -> showDetails()
              TweetViewGestures.Action.SHOW_QUICK_ACTIONS -> expandActions()
              TweetViewGestures.Action.REPLY -> tweetEventListener(TweetViewEvent.Reply, holder.adapterPosition)
              TweetViewGestures.Action.QUOTE -> tweetEventListener(TweetViewEvent.Quote, holder.adapterPosition)
              TweetViewGestures.Action.RETWEET -> tweetEventListener(TweetViewEvent.Retweet, holder.adapterPosition)
              TweetViewGestures.Action.LIKE -> tweetEventListener(TweetViewEvent.Like, holder.adapterPosition)
              else -> {
              }
            }
          })
      tweetView.setOnEventListener { event -> tweetEventListener(event, holder.adapterPosition) }
      tweetView.setOnPeekListener { event -> onPeekListener(event) }
      holder
    }
    else -> throw IllegalArgumentException()
  }

  /**
   * Reads the expanded row's id before clearing the list, then looks it up again in the new items.
   * Example: row 2 with id 900 is open and the new list has 900 at index 5, so expandedPosition
   * becomes 5. If the id is gone, nothing stays expanded.
   */
  fun setItems(activity: List<AccountInteraction>) {
    var expandedTweetId = -1L
    if (expandedPosition != -1) {
      expandedTweetId = getItemId(expandedPosition)
      expandedPosition = -1
    }
    items.clear()
    items.addAll(activity)
    if (expandedTweetId != -1L) {
      val maybeExpandedPosition = findPositionForId(expandedTweetId)
      if (maybeExpandedPosition > -1) {
        expandedPosition = maybeExpandedPosition
      }
    }
    notifyDataSetChanged()
  }
}
