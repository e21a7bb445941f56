/*
 * Keeps a likes column in step with the account's liked statuses: each update replaces the whole
 * column with the newest page of likes, and loadMore reaches further back on request. update
 * passes the canSync gate, fetches through updateLikes, then clears the column and writes users
 * and tweets in one store transaction before stamping the column's last-updated time. loadMore
 * asks the client for likes older than the column's oldest stored tweet and hands any page to
 * persistStatuses.
 */
package it.tallarel.android.fenix2.columns.updater

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.store.Filters
import it.tallarel.android.fenix2.data.store.TweetsStore
import it.tallarel.android.fenix2.data.store.UsersStore
import it.tallarel.android.fenix2.sync.Updater
import it.tallarel.android.utils.now
import kotlin.io.use
import timber.log.Timber
import twitter4j.Status
import twitter4j.TwitterException

class LikesUpdater(column: Column, client: TwitterClient, tweetStore: TweetsStore, userStore: UsersStore,
                   filters: Filters) : ColumnUpdater(column, client, tweetStore, userStore, filters) {

    /**
     * Always requests with maxId -1 instead of a stored id, so each call fetches from the top of
     * the likes list, unlike loadMore.
     */
    private fun updateLikes(): List<Status> {
        val statuses = mutableListOf<Status>()

        val likes = client.getLikes(maxId = -1)
        statuses.addAll(likes)

        val oldest = likes.lastOrNull()?.id ?: -1

        return statuses
    }

    override fun update(skipRateLimit: Boolean): Updater.Result<Long> {
        Timber.d("Updating column $column")
        // With skipRateLimit true the canSync check is bypassed; otherwise a blocked call returns
        // a RateLimit error before any network or store access.
        if (!skipRateLimit && !canSync()) {
            Timber.d("Rate limiting column update")
            return Updater.Result<Long>(error = Updater.Error.RateLimit())
        }

        val statuses: List<Status>
        try {
            statuses = updateLikes()
        } catch (e: TwitterException) {
            Timber.e(e, "There was an error while updating column $column")
            return Updater.Result(error = Updater.Error.TwitterError(e))
        }

        // Clearing and re-adding share one transaction, marked successful only after all three
        // writes have run.
        tweetStore.newTransaction().use {
            tweetStore.clearColumn(column)
            userStore.addAll(column.accountId, statuses)
            tweetStore.add(column.id, column.accountId, statuses)
            it.markSuccessful()
        }
        Timber.d("Column updated $column")
        FenixApp.database.columnStore.setLastUpdated(column.id, now())
        // The result id is the first fetched status, or null when the page was empty; the column
        // is still cleared and stamped in that case.
        val id: Long? = statuses.firstOrNull()?.id
        return Updater.Result(id)
    }

    override fun loadMore(): Boolean {
        val oldestId = tweetStore.getOldestTweetId(column)
        val statuses = try {
            client.getLikes(maxId = oldestId)
        } catch(e: TwitterException) {
            null
        }
        // A failed request becomes null, so the caller gets false both on error and when no older
        // likes come back.
        if (statuses != null && statuses.isNotEmpty()) {
            persistStatuses(statuses)
        }
        Timber.d("Loaded past tweets " + column)
        return statuses != null && statuses.isNotEmpty()
    }
}
