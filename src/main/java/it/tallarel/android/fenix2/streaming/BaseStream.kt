/*
 * Listens to a user stream for one account and routes each event into local stores and
 * notifications. Timeline tweets from the account or its friends go into the account's TIMELINE
 * column, and other users' retweets, likes and follows become activities. Incoming timeline tweets
 * are held in a pending list while the timeline is locked. forceSync pulls the column up to date
 * through a ColumnUpdater, retrying on a background handler thread after errors. On success it
 * unlocks the timeline and flushes the pending list. Disconnect and clean-up relock it so that
 * tweets queue again until the next successful sync.
 */
package it.tallarel.android.fenix2.streaming

import android.os.Handler
import android.os.HandlerThread
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.columns.updater.ColumnUpdater
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.data.model.from
import it.tallarel.android.fenix2.data.store.Activities
import it.tallarel.android.fenix2.data.store.ColumnsStore
import it.tallarel.android.fenix2.data.store.Filters
import it.tallarel.android.fenix2.data.store.TweetsStore
import it.tallarel.android.fenix2.data.store.UsersStore
import it.tallarel.android.fenix2.filters.FilterMatcher
import it.tallarel.android.fenix2.notifications.Notifications
import it.tallarel.android.fenix2.sync.Updater
import it.tallarel.android.utils.extension.addTo
import java.util.Date
import rx.subscriptions.CompositeSubscription
import timber.log.Timber
import twitter4j.Status
import twitter4j.UserList

class BaseStream(account: Account,
                 usersStore: UsersStore,
                 notifications: Notifications,
                 private val filters: Filters,
                 private val columnsStore: ColumnsStore,
                 private val tweetsStore: TweetsStore,
                 private val activities: Activities): Stream(account, usersStore, notifications) {

    /**
     * Each account gets its own client, which every ColumnUpdater built here shares.
     */
    private val client = FenixApp.api.twitterClient(account)
    /**
     * Null until the columns store emits a list with a TIMELINE column; while null, timeline
     * tweets are dropped and no sync happens.
     */
    private var timelineColumn: Column? = null
    private var updater: ColumnUpdater? = null

    /**
     * The thread starts as soon as it is built, and the handler posts sync retries onto its
     * looper.
     */
    private val syncThread = HandlerThread("Timeline-SyncThread").apply { start() }
    private val syncHandler = Handler(syncThread.looper)

    // While locked, incoming timeline tweets are queued until the timeline has been synced
    @Volatile
    private var timelineLocked = true
    private val pendingTimelineTweets = mutableListOf<Status>()
    /**
     * Friend ids come from onFriendList and are kept current by onFollow and onUnfollow; onStatus
     * uses them to decide which tweets belong on the timeline.
     */
    private val friends = mutableListOf<Long>()

    /**
     * Replaced whole on each emission from filters.getMatchers(), so readers always see one
     * complete list.
     */
    private var muteFilters = emptyList<FilterMatcher>()

    private val subscriptions = CompositeSubscription()

    init {
        // Reacts to every change in the account's columns, but only a different TIMELINE column
        // rebuilds the updater.
        columnsStore.get(account.id)
            .map { it.firstOrNull { it.type == Column.Type.TIMELINE } }
            .subscribe {
                val wasNull = timelineColumn != null
                if (it != timelineColumn) {
                    Timber.d("BASE STREAM SWITCH TIMELINE COLUMN")
                    timelineColumn = it
                    updater = it?.let {
                        ColumnUpdater.create(it, client, tweetsStore, usersStore, filters)
                    }
                    if (wasNull) {
                        timelineLocked = true
                        forceSync()
                    }
                }
            }.addTo(subscriptions)

        filters.getMatchers()
                .subscribe { muteFilters = it }.addTo(subscriptions)
    }

    private fun forceSync() {
        // Clears any delayed retry first, so a call from onConnect and a pending retry never make
        // two retry chains.
        syncHandler.removeCallbacksAndMessages(null)
        timelineColumn?.let {
            Timber.d("Bringing timeline up to date")
            // With no updater there is nothing to sync, and the timeline stays locked.
            val result = updater?.update() ?: return@let
            when (result.error) {
                is Updater.Error.RateLimit -> {
                    Timber.d("Hit local rate limit -> retry in 10 seconds")
                    syncHandler.postDelayed({ forceSync() }, 10000)
                }
                is Updater.Error.TwitterError -> {
                    // The retry waits for the remote reset window and falls back to 30 seconds
                    // when no rate-limit info came back; for example, a reset in 45 seconds posts
                    // a retry after 45000 ms.
                    val seconds = result.error.rateLimit?.secondsUntilReset ?: 30
                    Timber.d("Hit remote rate limit -> retry in $seconds seconds")
                    syncHandler.postDelayed({ forceSync() }, seconds*1000L)
                }
                is Updater.Error.GenericError -> {
                    Timber.d("Hit generic error ${result.error.message} -> retry in 30 seconds")
                    syncHandler.postDelayed({ forceSync() }, 30_000)
                }
                null -> {
                    Timber.d("Timeline up to date")
                    // The lock is released and the queue flushed under the same monitor as
                    // onTimelineTweet, so a tweet arriving meanwhile is either in the flushed list
                    // or written straight to the store.
                    synchronized(pendingTimelineTweets) {
                        timelineLocked = false
                        onTimelineTweets(pendingTimelineTweets)
                        pendingTimelineTweets.clear()
                    }
                }
            }
        }
    }

    private fun onRetweet(status: Status) {
        // The retweeter's user and the activity are written in one transaction, and the
        // notification fires only after it closes.
        activities.newTransaction().use {
            usersStore.add(account.id, User.from(status.user))
            activities.insertRetweet(account, Date(), status.user.id, status.retweetedStatus)

            it.markSuccessful()
        }
        notifications.newInteraction(account)
    }

    private fun onTimelineTweet(status: Status) {
        // Muted tweets are dropped before any queueing, so they never reach the pending list.
        val isMuted = FilterMatcher.match(status, muteFilters)
        if (isMuted) {
            Timber.d("Filtering timeline status ${status.id} - ${status.text}")
            return
        }
        timelineColumn?.let {
            if (status.isRetweet) {
                // A retweet is skipped when the column already holds a retweet of the same
                // original tweet, which keeps repeated retweets down to one.
                val exists = tweetsStore.columnHasRetweet(it, status.retweetedStatus.id)
                if (exists) {
                    Timber.d("Discarding duplicate retweet ${status.id}")
                    return
                }
            }
            if (status.isRetweet &&
                    usersStore.areRetweetsDisabled(account.id, status.user.id)) {
                Timber.d("Discarding disabled retweet ${status.id}")
                return
            }

            synchronized(pendingTimelineTweets) {
                if (timelineLocked) {
                    pendingTimelineTweets.add(status)
                } else {
                    tweetsStore.newTransaction().use { transaction ->
                        usersStore.add(account.id, status)
                        tweetsStore.add(it.id, account.id, status)

                        transaction.markSuccessful()
                    }
                    notifications.newColumnTweets(account, it)
                }
            }
        }
    }

    private fun onTimelineTweets(statuses: List<Status>) {
        // Muted tweets are filtered out here too, which also covers the tweets queued earlier,
        // since the mute list may have changed since they arrived.
        val filtered = FilterMatcher.filter(statuses, muteFilters)

        timelineColumn?.let {
            if (timelineLocked) {
                pendingTimelineTweets.addAll(filtered)
            } else {
                tweetsStore.newTransaction().use { transaction ->
                    usersStore.addAll(it.accountId, filtered)
                    tweetsStore.add(it.id, account.id, filtered)

                    transaction.markSuccessful()
                }
            }
        }
    }

    /**
     * Relocking makes tweets queue until the next onConnect sync has finished.
     */
    override fun onCleanUp() {
        Timber.d("onCleanUp")
        timelineLocked = true
    }

    override fun onConnect() {
        Timber.d("onConnect")
        forceSync()
    }

    override fun onDisconnect() {
        Timber.d("onDisconnect")
        timelineLocked = true
    }

    override fun onException(ex: Exception?) {
        Timber.w(ex, "Catch error while streaming")
    }

    override fun onFavorite(source: twitter4j.User?, target: twitter4j.User?, favoritedStatus: Status?) {
        // Only likes by another user on a tweet of this account are recorded; null users, null
        // statuses and self-likes are ignored.
        if (target?.id != account.id || source == null || source.id == account.id || favoritedStatus == null) {
            return
        }

        activities.newTransaction().use {
            usersStore.add(account.id, User.from(source))
            activities.insertLike(account, Date(), source.id, favoritedStatus)

            it.markSuccessful()
        }
        notifications.newInteraction(account)
    }

    override fun onFollow(source: twitter4j.User, followedUser: twitter4j.User) {
        // When the account itself follows someone, that user becomes a friend and is stored. When
        // someone follows the account, a follower activity is recorded and a notification is sent.
        if (source.id == account.id) {
            friends.add(followedUser.id)
            usersStore.add(account.id, User.from(followedUser))
        } else if (followedUser.id == account.id) {
            activities.newTransaction().use {
                usersStore.add(account.id, User.from(source))
                activities.insertFollower(account, Date(), source.id)

                it.markSuccessful()
            }
            notifications.newInteraction(account)
        }
    }

    override fun onFriendList(friendIds: LongArray) {
        Timber.d("friends = ${friendIds.size}")
        // Replaces the whole friend set with the list from the stream.
        friends.apply {
            clear()
            addAll(friendIds.toList())
        }
    }

    override fun onStatus(status: Status?) {
        if (status != null) {
            val userTweets = status.user.id == account.id
            val retweetOfMyTweet = status.isRetweet && status.retweetedStatus?.user?.id == account.id
            // Order matters: a retweet of a friend's tweet is dropped first. Then a retweet of the
            // account's tweet by someone else becomes an interaction. Only after that do the
            // account's own or friends' tweets go to the timeline. For example, a friend
            // retweeting the account's tweet becomes an interaction, while the account retweeting
            // its own tweet goes to the timeline.
            if (status.isRetweet && friends.contains(status.retweetedStatus?.user?.id)) {
                Timber.d("Discarding status ${status.id}: it's a retweet of a friend's tweet")
            }
            else if (!isBlocked(status)) {
                if (retweetOfMyTweet && !userTweets) {
                    onRetweet(status)
                } else if (userTweets || friends.contains(status.user.id)) {
                    Timber.d("Timeline tweet -> ${status.text}")
                    onTimelineTweet(status)
                }
            }
        }
    }

    override fun onUnfollow(source: twitter4j.User?, unfollowedUser: twitter4j.User?) {
        if (source?.id == account.id) {
            unfollowedUser?.let {
                friends.remove(it.id)
            }
        }
    }

    override fun onUserListMemberAddition(addedMember: twitter4j.User?, listOwner: twitter4j.User?, list: UserList?) {
        Timber.d("User added in list $addedMember")
    }

    override fun onUserProfileUpdate(updatedUser: twitter4j.User?) {
        Timber.d("profile update = $updatedUser")
    }

    override fun shutdown() {
        // Stops column and filter updates and ends the sync thread, which drops any retry that is
        // still pending.
        subscriptions.unsubscribe()
        syncThread.quit()
    }
}
