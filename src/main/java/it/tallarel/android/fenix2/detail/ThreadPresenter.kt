/*
 * Builds the conversation around one tweet for a detail screen and forwards clicks on it to the
 * view. start runs the whole fetch lazily on the io scheduler: it follows the author's earlier
 * tweets that this one continues, then pages through the author's later tweets and keeps those
 * replying to it directly or through other replies. The main-thread subscriber converts the
 * result, adds the original tweet and hands one sorted list to the view.
 */
package it.tallarel.android.fenix2.detail

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.Presenter
import it.tallarel.android.fenix2.columns.view.ColumnEvent
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.data.model.from
import it.tallarel.android.fenix2.tweet.entities.DisplayEntityRoute
import it.tallarel.android.fenix2.tweet.entities.MediaEntityRoute
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.tweet.entities.routeEntity
import it.tallarel.android.utils.extension.addTo
import it.tallarel.android.utils.plusHours
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber
import twitter4j.Status

class ThreadPresenter(private val view: View, private val tweet: Tweet) : Presenter() {

  private val currentAccount: Account = FenixApp.settings.currentAccount

  private val twitterClient = FenixApp.api.twitterClient(currentAccount)

  /**
   * Maps each click kind to one view call; media clicks also pass the source view and start
   * position, and any other event is only logged.
   */
  fun onColumnEvent(event: ColumnEvent) {
    when (event) {
      is ColumnEvent.TweetClick -> view.navigateToTweet(event.tweet)
      is ColumnEvent.UserClick -> view.navigateToUser(event.user)
      is ColumnEvent.DisplayEntityClick -> view.routeEntity(routeEntity(event.entity, event.tweet))
      is ColumnEvent.MediaEntityClick -> view.routeEntity(routeEntity(
          event.entity, event.tweet, event.sourceView, event.startPosition))
      is ColumnEvent.DisplayEntityLongClick -> view.showEntityActions(event.entity, event.tweet)
      else -> Timber.d("Invalid event")
    }
  }

  override fun start() {

    super.start()

    Observable.defer {

      val thread = ArrayList<Status>()

      // Ancestors are searched only when the tweet answers its own author, using a single page of
      // that author's statuses up to the tweet's id.
      if (tweet.inReplyToStatusId != null && tweet.inReplyToUserId == tweet.user.id) {

        val statuses = twitterClient.getUserStatuses(tweet.user.screenName, maxId = tweet.id)

        var status = statuses.firstOrNull { it.id == tweet.inReplyToStatusId }

        // Follows inReplyToStatusId links inside that page, so the chain stops at the first parent
        // not on it; ancestors are added newest first.
        while (status != null) {
          thread.add(status)
          status = statuses.firstOrNull { it.id == status!!.inReplyToStatusId }
        }
      }

      val statuses = ArrayList<Status>()

      // Snowflake id matching the time 96 hours after the tweet
      var maxId = (tweet.time.plusHours(96).time - 1288834974657L) shl 22
      do {
        // Pages backwards from maxId toward the tweet's id, each request starting one below the
        // oldest id just received, until a page comes back empty. Only the author's own statuses
        // are fetched, so replies by other users never enter the thread.
        val pageStatuses = twitterClient.getUserStatuses(tweet.user.screenName, sinceId = tweet.id,
            maxId = maxId)

        statuses.addAll(pageStatuses)
        maxId = (pageStatuses.lastOrNull()?.id ?: 0L) - 1
      } while (pageStatuses.isNotEmpty())

      // Breadth-first walk over the replies to the tweet
      val list = ArrayList<Long>().apply { add(tweet.id) }
      // The tweet's id leaves the queue at once; its direct replies seed the first round.
      var current = list.removeAt(0)
      var lastRoundStatuses = statuses.filter { it.inReplyToStatusId == current }

      // Runs until a round finds no replies and the queue is empty; e.g. tweet 10 with replies 11
      // and 12, and 13 answering 11, adds 11 and 12, then 13.
      while (lastRoundStatuses.isNotEmpty() || list.isNotEmpty()) {

        thread.addAll(lastRoundStatuses)
        list.addAll(lastRoundStatuses.map { it.id })
        current = list.removeAt(0)
        lastRoundStatuses = statuses.filter { it.inReplyToStatusId == current }
      }

      Observable.just(thread)
    }

        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ statuses ->
          val converted = statuses.map { Tweet.from(it, this.currentAccount.id) }

          // The original tweet is added here, since the walks above start from its parent and its
          // replies.
          val thread = converted.toMutableList().apply { add(tweet) }

          // Sorting by id restores chronological order, since ancestors were collected
          // newest-first; ids keep the order of tweets posted within the same second.
          view.showThread(thread.sortedBy { it.id })
        }, {
          // On any failure the screen still shows the tweet alone.
          Timber.e(it, "Cannot retrieve thread")
          view.showThread(listOf(tweet))
        })
        .addTo(subscriptions)
  }

  interface View {

    fun showThread(thread: List<Tweet>)

    fun navigateToTweet(tweet: Tweet)

    fun navigateToUser(user: User)

    fun routeEntity(route: DisplayEntityRoute?)

    fun routeEntity(route: MediaEntityRoute?)

    fun showEntityActions(entity: DisplayEntity, tweet: Tweet)
  }

}
