/*
 * Fetches tweets for one column from the Twitter client and stores them locally. update pulls
 * tweets newer than the column's newest stored id, while loadMore pulls tweets older than its
 * oldest stored id. Both choose the client call from the column type, run the results through the
 * user's filter matchers, and hand them to persistStatuses. persistStatuses writes users and
 * tweets in one transaction, seeds or trims the read position, then records hashtags in a second
 * transaction. The companion factory picks the updater class by column type.
 */
package it.tallarel.android.fenix2.columns.updater

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.store.Filters
import it.tallarel.android.fenix2.data.store.TweetsStore
import it.tallarel.android.fenix2.data.store.UsersStore
import it.tallarel.android.fenix2.filters.FilterMatcher
import it.tallarel.android.fenix2.sync.Updater
import it.tallarel.android.fenix2.sync.trim
import it.tallarel.android.utils.now
import it.tallarel.android.utils.plusSeconds
import timber.log.Timber
import twitter4j.Status
import twitter4j.TwitterException

/**
 * The constructor is protected, so instances come from create or from subclasses, which share the
 * client and stores through these protected fields.
 */
open class ColumnUpdater protected constructor(protected val column: Column,
                                               protected val client: TwitterClient,
                                               protected val tweetStore: TweetsStore,
                                               protected val userStore: UsersStore,
                                               protected val filters: Filters) : Updater<Long>() {
    /**
     * The oldest stored tweet id, or null when the column is empty, becomes the max id, so the
     * request asks for tweets older than what the column holds.
     */
    private fun loadPastTweets(function: (Long?) -> List<Status>): List<Status> {
        val oldest = tweetStore.getOldestTweetId(column)

        return function(oldest)
    }

    /**
     * Requests pages of 200 with since set to the newest stored id (-1 if none) and max set to the
     * last id of the previous page (-1 on the first call), and returns all pages joined.
     */
    private fun updateColumn(function: (count: Int, since: Long?, max: Long?) -> List<Status>): List<Status> {
        val newestId = tweetStore.getNewestTweetId(column) ?: -1L
        var maxRequests = 5
        var maxId = -1L

        val statuses = ArrayList<Status>()

        // Page backwards through new tweets only when the column already has a newest tweet
        do {
            val newStatuses = function(200, newestId, maxId)

            statuses.addAll(newStatuses)

            // The next page ends at this page's last tweet. With five allowed requests,
            // --maxRequests stops the loop after the fifth call, and when newestId is -1 only one
            // call is made.
            maxId = newStatuses.lastOrNull()?.id ?: -1L
        } while (--maxRequests > 0 && newestId > 0L && !newStatuses.isEmpty())

        return statuses
    }

    /**
     * Allows a sync when the column was never updated or its last update is over 30 seconds old;
     * an update 20 seconds ago gives false.
     */
    protected fun canSync(): Boolean {
        val lastUpdated = FenixApp.database.columnStore.getLastUpdated(column.id)

        return lastUpdated == null || lastUpdated.plusSeconds(30) < now()
    }

    /**
     * Returns true when the client returned any tweets, counted before filtering, so it can be
     * true even if every tweet is filtered out. A TwitterException leaves results null and gives
     * false, as do types without a branch.
     */
    open fun loadMore(): Boolean {
        Timber.d("Loading more for column = $column")

        var results: List<Status>? = null
        try {
            results = when (column.type) {
                Column.Type.TIMELINE -> loadPastTweets { client.getHomeTimeline(maxId = it) }
                Column.Type.MENTIONS -> loadPastTweets { client.getMentions(maxId = it) }
                Column.Type.SEARCH -> loadPastTweets { client.searchStatuses(column.query!!, maxId = it) }
                Column.Type.LIST -> loadPastTweets { client.getListStatuses(column.listId!!, maxId = it) }
                Column.Type.LIKES -> loadPastTweets { client.getLikes(maxId = it) }
                Column.Type.USER_TIMELINE -> loadPastTweets { client.getUserStatuses(column.query!!, maxId = it) }
                else -> emptyList()
            }
        } catch (ignore: TwitterException) {
        }

        if (results != null && !results.isEmpty()) {
            val filtered = FilterMatcher.filter(results, filters.getMatchersImmediate())

            persistStatuses(filtered)
        }

        Timber.d("Loaded past tweets $column")

        return results != null && !results.isEmpty()
    }

    protected fun persistStatuses(statuses: List<Status>, trimColumn: Boolean = false) {

        tweetStore.newTransaction().use { transaction ->
            userStore.addAll(column.accountId, statuses)
            tweetStore.add(column.id, column.accountId, statuses)

            // A null or 0 read position means none was set, so it is started at the newest stored
            // tweet. Trimming runs only when a position already exists and trimColumn is set.
            val lastReadId = FenixApp.database.columnStore.getLastReadId(column)

            if (lastReadId != null && lastReadId != 0L) {
                if (trimColumn) {
                    trim(column, FenixApp.database.columnStore, tweetStore)
                }
            } else {
                val newestId = tweetStore.getNewestTweetId(column) ?: 0L

                FenixApp.database.columnStore.updateLastReadId(column, newestId)
            }

            transaction.markSuccessful()
        }

        // Hashtags are written after the tweet transaction, in their own transaction. Statuses
        // with no hashtag entities are skipped by mapNotNull.
        val hashtags = FenixApp.database.hashtags
        hashtags.newTransaction().use { transaction ->
            statuses.mapNotNull { it.hashtagEntities?.toList() }
                    .flatten()
                    .forEach { hashtags.add(it.text) }

            transaction.markSuccessful()
        }
    }

    override fun update(skipRateLimit: Boolean): Result<Long> {
        Timber.d("Updating column $column")

        // skipRateLimit bypasses the 30-second gate in canSync.
        if (!skipRateLimit && !canSync()) {
            Timber.d("Rate limiting column update")

            return Result(error = Error.RateLimit())
        }

        val statuses: List<Status>
        try {
            // LIKES has no branch here and yields an empty list, because create gives likes
            // columns their own updater.
            statuses = when (column.type) {
                Column.Type.TIMELINE -> updateColumn { count, since, max -> client.getHomeTimeline(count, since, max) }
                Column.Type.MENTIONS -> updateColumn { count, since, max -> client.getMentions(count, since, max) }
                Column.Type.SEARCH -> updateColumn { count, since, max -> client.searchStatuses(column.query!!, count, since, max) }
                Column.Type.LIST -> updateColumn { count, since, max -> client.getListStatuses(column.listId!!, count, since, max) }
                Column.Type.USER_TIMELINE -> updateColumn { count, since, max -> client.getUserStatuses(column.query!!, count, since, max) }
                else -> emptyList()
            }
        } catch (exc: TwitterException) {
            Timber.e(exc, "There was an error while updating column $column")

            return Result(error = Error.TwitterError(exc))
        } catch(exc: Exception) {
            Timber.e(exc, "There was an error while updating column $column")

            return Result(error = Error.GenericError(exc))
        }

        val latest: Long?
        if (statuses.isNotEmpty()) {
            val filtered = FilterMatcher.filter(statuses, filters.getMatchersImmediate())

            persistStatuses(filtered, true)

            // The first filtered status, as ordered by the client, is reported as the latest id.
            latest = if (filtered.isNotEmpty()) filtered[0].id else null
        } else {
            latest = null
        }

        Timber.d("Column updated $column")
        // The timestamp is set even when nothing new arrived, but error paths return before it, so
        // a failed fetch does not start the 30-second wait.
        FenixApp.database.columnStore.setLastUpdated(column.id, now())

        if (FenixApp.settings.syncReadingPosition) {
            checkColumnRemoteMarker(client, column.id)
        }

        return Result(latest)
    }

    companion object {
        /**
         * LIKES columns get LikesUpdater; every other type uses this class directly.
         */
        fun create(column: Column, client: TwitterClient, tweetStore: TweetsStore, userStore: UsersStore, filters: Filters): ColumnUpdater {
            return when (column.type) {
                Column.Type.LIKES -> LikesUpdater(column, client, tweetStore, userStore, filters)
                else -> ColumnUpdater(column, client, tweetStore, userStore, filters)
            }
        }
    }
}
