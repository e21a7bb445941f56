/*
 * Blocks or unblocks a user for one account on the IntentService worker thread. The start method
 * packs the two ids and the block flag into an intent, and onHandleIntent reads them back, calls
 * the Twitter client and, when blocking, deletes that user's stored tweets.
 */
package it.tallarel.android.fenix2.user

import android.app.IntentService
import android.content.Context
import android.content.Intent

import it.tallarel.android.fenix2.FenixApp

import timber.log.Timber

import twitter4j.TwitterException

class UserBlockService : IntentService("UserBlockService") {

    override fun onHandleIntent(intent: Intent?) {
        // A null intent or a missing extra falls back to -1, which the check below rejects.
        val accountId = intent?.getLongExtra("accountId", -1L) ?: -1L
        val userId = intent?.getLongExtra("userId", -1L) ?: -1L
        val block = intent?.getBooleanExtra("block", false) ?: false

        if (accountId >= 0 && userId >= 0) {
            val account = FenixApp.database.accountStore.get(accountId)
            if (account != null) {
                try {
                    FenixApp.api.twitterClient(account).toggleBlock(userId, block)
                } catch (e: TwitterException) {
                    Timber.e(e, "Cannot toggle user block")
                }

            }

            // This runs whether or not the account was found or the remote call succeeded, because
            // it sits outside both of those checks.
            if (block) {
                FenixApp.database.tweetStore.deleteUserTweets(accountId, userId)
            }
        }

    }

    companion object {

        fun start(context: Context, accountId: Long, userId: Long, block: Boolean) {
            val intent = Intent(context, UserBlockService::class.java)
            intent.putExtra("accountId", accountId)
            intent.putExtra("userId", userId)
            intent.putExtra("block", block)
            context.startService(intent)
        }
    }
}
