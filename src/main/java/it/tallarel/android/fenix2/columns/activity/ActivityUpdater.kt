/*
 * Fetches the account's tweets that others retweeted and stores each retweeter and retweet as
 * activity for the account. update checks a 30 second spacing against the account's shared sync
 * status, unless told to skip it. It then writes users and retweets inside one transaction,
 * records the sync time and reports whether any insert returned true. Twitter errors are logged
 * and give a false result, not an error.
 */
package it.tallarel.android.fenix2.columns.activity

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.data.model.from
import it.tallarel.android.fenix2.data.store.Activities
import it.tallarel.android.fenix2.data.store.UsersStore
import it.tallarel.android.fenix2.sync.Updater
import it.tallarel.android.utils.plusMinutes
import it.tallarel.android.utils.plusSeconds
import it.tallarel.android.utils.now

import timber.log.Timber

import twitter4j.TwitterException

class ActivityUpdater(
    private val twitterClient: TwitterClient,
    private val activities: Activities,
    private val usersStore: UsersStore
) : Updater<Boolean>() {
    private val account = twitterClient.account
    private val accountSyncStatus = FenixApp.syncStatus.status(account)

    /**
     * True when activity has never synced or the last sync is more than 30 seconds old, so a sync
     * 20 seconds ago gives false.
     */
    private fun canSyncActivity(): Boolean {
        return accountSyncStatus.lastActivitySync == null ||
                accountSyncStatus.lastActivitySync!!.plusSeconds(30) < now()
    }

    /**
     * Same rule for likes, with a 60 minute spacing.
     */
    private fun canSyncLikes(): Boolean {
        return accountSyncStatus.lastLikeSync == null ||
                accountSyncStatus.lastLikeSync!!.plusMinutes(60) < now()
    }

    override fun update(
        skipRateLimit: Boolean
    ): Result<Boolean> {
        if (!skipRateLimit && !canSyncActivity()) {
            Timber.d("Rate limiting activity update")
            return Result(error = Updater.Error.RateLimit())
        }

        var didUpdate = false

        try {
            val retweets = twitterClient.retweetsOfMe()

            activities.newTransaction().use { transaction ->
                retweets.forEach { status ->
                    usersStore.add(account.id, User.from(status.user))
                    if (activities.insertRetweet(
                            account,
                            status.createdAt,
                            status.user.id,
                            status.retweetedStatus
                        )
                    ) {
                        didUpdate = true
                    }
                }
                transaction.markSuccessful()
            }
        } catch (e: TwitterException) {
            Timber.e(e, "Cannot sync account retweets")
        }

        // Stamped even after a Twitter failure, so a failing call also waits 30 seconds before the
        // next try.
        accountSyncStatus.lastActivitySync = now()

        return Result(didUpdate)
    }
}
