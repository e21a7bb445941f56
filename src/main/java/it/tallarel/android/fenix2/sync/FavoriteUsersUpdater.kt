/*
 * Fetches recent tweets from an account's favorite users, drops any that the stored filters match,
 * and saves the rest. The update method first checks a 30-second throttle. It then gathers each
 * user's timeline, filters and persists the tweets in one transaction, and records the sync time.
 * A Twitter rate-limit error stops the whole update. Any other Twitter error only skips that one
 * user.
 */
package it.tallarel.android.fenix2.sync

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.data.store.FavoriteUsers
import it.tallarel.android.fenix2.data.store.Filters
import it.tallarel.android.fenix2.data.store.UsersStore
import it.tallarel.android.fenix2.filters.FilterMatcher
import it.tallarel.android.utils.now
import it.tallarel.android.utils.plusSeconds
import timber.log.Timber
import twitter4j.Status
import twitter4j.TwitterException
import java.util.Date

class FavoriteUsersUpdater(
    private val client: TwitterClient,
    private val favoriteUsers: FavoriteUsers,
    private val userStore: UsersStore,
    private val filters: Filters) : Updater<Long>() {

    /**
     * This is the per-account status object whose last favorite sync time is read by canSync and
     * written at the end of each update that succeeds.
     */
    private val accountSyncStatus = FenixApp.syncStatus.status(client.account)


    private fun canSync(): Boolean {
        val lastSync = accountSyncStatus.lastFavoriteTimelineSync
        // The update is allowed once 30 seconds have passed. Example: last sync at 12:00:00 and
        // now 12:00:20 gives 12:00:30, which is not earlier than now, so the update is refused.
        return lastSync == null || lastSync.plusSeconds(30) < now()
    }

    private fun getFavoriteTimeline(): List<Status> {
        val account = client.account
        val users = favoriteUsers.getImmediate(account.id)
        val sinceIds = favoriteUsers.getSinceIds(account.id)
        val timelines = users.mapNotNull { user ->
            val sinceId = sinceIds.find { it.first == user.id }?.second
            val userStatuses = try {
                getUserStatuses(user, sinceId)
            } catch (e: TwitterException) {
                // Codes 420 and 429 are rethrown so the whole fetch stops. Any other failure
                // yields null, and mapNotNull then drops that user.
                if (e.statusCode == 420 || e.statusCode == 429) throw e
                Timber.w(e, "Cannot retrieve user timeline @${user.screenName}")
                null
            }
            if (userStore.areRetweetsDisabled(account.id, user.id)) {
                userStatuses?.filter { !it.isRetweet }
            } else {
                userStatuses
            }
        }
        // The result is each user's statuses joined in the order of the users list, not merged by
        // time.
        return timelines.flatten()
    }

    private fun getUserStatuses(user: User, sinceId: Long?): List<Status> {
        return if (sinceId == null) {
            client.getUserStatuses(user, true, 10)
        } else {
            client.getUserStatuses(user, true, sinceId = sinceId)
        }
    }


    private fun persistStatuses(statuses: List<Status>) {
        // markSuccessful is reached only if both writes return without throwing, and use closes
        // the transaction either way.
        favoriteUsers.newTransaction().use { transaction ->
            userStore.addAll(client.account.id, statuses)
            favoriteUsers.addStatuses(client.account.id, statuses)
            transaction.markSuccessful()
        }
    }

    override fun update(skipRateLimit: Boolean): Result<Long> {
        if (!skipRateLimit && !canSync()) {
            Timber.d("Rate limiting favorite users update")
            return Result(error = Error.RateLimit())
        }
        Timber.d("Updating favorite users timeline ${client.account}")
        val timeline = try {
             getFavoriteTimeline()
        } catch (e: TwitterException) {
            Timber.e(e, "There was an error while updating favorite timeline")
            return Result(error = Error.TwitterError(e))
        }
        // lastId stays null when nothing was fetched, or when every tweet was filtered out.
        // Otherwise it is the first element of the per-user concatenation.
        var lastId: Long? = null
        if (timeline.isNotEmpty()) {
            val matchers = filters.getMatchersImmediate()
            val filtered = FilterMatcher.filter(timeline, matchers)
            persistStatuses(filtered)
            lastId = filtered.getOrNull(0)?.id
        }
        Timber.d("Favorite timeline updated ${client.account}")
        // The sync time is recorded even when no tweets came back. The error returns above skip
        // this line, so a failed fetch does not start the 30-second throttle.
        accountSyncStatus.lastFavoriteTimelineSync = Date()
        return Result(lastId)
    }
}
