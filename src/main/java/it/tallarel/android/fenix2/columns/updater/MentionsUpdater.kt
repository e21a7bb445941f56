/*
 * Brings new mentions of one account into the mentions store, paging backwards from the newest
 * until reaching what is already stored. update checks a 30-second per-account interval unless
 * told to skip it, fetches with getMentions, runs the result through the current filter matchers
 * and persists users and mentions in one transaction. It then stamps lastMentionSync and trims the
 * stored mentions, returning the first kept status id or null.
 */
package it.tallarel.android.fenix2.columns.updater

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.data.store.Filters
import it.tallarel.android.fenix2.data.store.Mentions
import it.tallarel.android.fenix2.data.store.UsersStore
import it.tallarel.android.fenix2.filters.FilterMatcher
import it.tallarel.android.fenix2.sync.Updater
import it.tallarel.android.fenix2.sync.trimMentions
import it.tallarel.android.utils.now
import it.tallarel.android.utils.plusSeconds
import kotlin.io.use
import timber.log.Timber
import twitter4j.Status
import twitter4j.TwitterException
import java.util.Date

class MentionsUpdater(
        private val client: TwitterClient, private val mentions: Mentions, private val userStore: UsersStore,
        private val filters: Filters) : Updater<Long>() {

    /**
     * Per-account sync state from FenixApp.syncStatus; canSync reads lastMentionSync and update
     * writes it.
     */
    private val accountSyncStatus = FenixApp.syncStatus.status(client.account)

    /**
     * True when the account was never synced or its last sync is more than 30 seconds old, e.g. a
     * sync at time t allows the next only after t+30s.
     */
    private fun canSync(): Boolean {
        val lastSync = accountSyncStatus.lastMentionSync
        return lastSync == null || lastSync.plusSeconds(30) < now()
    }

    private fun getMentions() : List<Status> {
        // Despite its name this holds the newest stored mention id, used as the lower bound of the
        // fetch; -1 when the store has none.
        val oldest = mentions.getNewestTweetId(client.account.id) ?: -1
        var currentMax = -1L
        var currentPages = 5
        val statuses = mutableListOf<Status>()
        // With an empty store oldest is -1, so the loop stops after one request; otherwise it
        // makes at most five requests of 200, since currentPages drops 4, 3, 2, 1, 0, and stops
        // early on an empty page.
        do {
            val newStatuses = client.getMentions(200, oldest, currentMax)
            statuses.addAll(newStatuses)
            // The last id of this page becomes the upper bound of the next request.
            currentMax = newStatuses.lastOrNull()?.id ?: -1
        } while(--currentPages > 0 && oldest > 0 && !newStatuses.isEmpty())
        return statuses
    }

    private fun persistStatuses(statuses: List<Status>) {
        mentions.newTransaction().use {
            userStore.addAll(client.account.id, statuses)
            mentions.add(client.account.id, statuses)
            it.markSuccessful()
        }
    }

    override fun update(skipRateLimit: Boolean): Updater.Result<Long> {
        if (!skipRateLimit && !canSync()) {
            Timber.d("Rate limiting mentions update")
            return Updater.Result(error = Updater.Error.RateLimit())
        }
        Timber.d("Updating mentions " + client.account)

        val statuses : List<Status>
        try {
            statuses = getMentions()
        } catch (e: TwitterException) {
            Timber.e(e, "There was an error while updating mentions")
            return Updater.Result(error = Updater.Error.TwitterError(e))
        }

        // When every fetched status is filtered out, an empty list is still persisted and the
        // result id is null.
        val id: Long? = if (statuses.isNotEmpty()) {
            val filteredStatuses = FilterMatcher.filter(statuses, filters.getMatchersImmediate())
            persistStatuses(filteredStatuses)
            if (filteredStatuses.isNotEmpty()) filteredStatuses[0].id else null
        } else {
            null
        }

        Timber.d("Mentions updated " + client.account)
        // Stamped even when nothing new arrived, so another non-skipped call within 30 seconds is
        // rate limited; the error path never stamps, leaving an immediate retry allowed.
        accountSyncStatus.lastMentionSync = Date()
        trimMentions(client.account.id, mentions)
        return Updater.Result(id)
    }
}
