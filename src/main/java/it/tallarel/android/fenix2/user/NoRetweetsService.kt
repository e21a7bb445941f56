/*
 * Turns retweets from one user on or off for a given account on a background worker. The worker is
 * started through start with plain ids and a flag. onHandleIntent looks up the account by id,
 * builds a client for it and calls toggleUserRetweets with the enabled state, which is the inverse
 * of disableRetweets.
 */
package it.tallarel.android.fenix2.user

import android.app.IntentService
import android.content.Context
import android.content.Intent
import it.tallarel.android.fenix2.FenixApp
import timber.log.Timber
import twitter4j.TwitterException

class NoRetweetsService : IntentService("NoRetweetsService") {

    companion object {
        fun start(context: Context, accountId: Long, userId: Long, disableRetweets: Boolean) {
            val intent = Intent(context, NoRetweetsService::class.java)
            intent.putExtra("accountId", accountId)
            intent.putExtra("userId", userId)
            intent.putExtra("disableRetweets", disableRetweets)
            context.startService(intent)
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        // -1 marks a missing id; with a null intent all three values take their defaults and
        // nothing is done.
        val accountId = intent?.getLongExtra("accountId", -1L) ?: -1L
        val userId = intent?.getLongExtra("userId", -1L) ?: -1L
        val disableRetweets = intent?.getBooleanExtra("disableRetweets", false) ?: false

        if (accountId >= 0 && userId >= 0) {
            val account = FenixApp.database.accountStore[accountId]
            // An unknown account id is skipped without notice; API errors are only logged, with no
            // retry.
            account?.let {
                try {
                    FenixApp.api.twitterClient(it).toggleUserRetweets(userId, !disableRetweets)
                } catch (e: TwitterException) {
                    Timber.e(e, "Cannot toggle user retweets $userId")
                }
            }
        }
    }
}
