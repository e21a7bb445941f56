/*
 * Removes a user's stored tweets from an account's timeline columns on a background worker. start
 * puts the whole account and the user id into the intent. onHandleIntent reads them back, loads
 * the account's columns and deletes that user's tweets in each TIMELINE column, leaving other
 * column types untouched.
 */
package it.tallarel.android.fenix2.user

import android.app.IntentService
import android.content.Context
import android.content.Intent
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column

class UnfollowerService : IntentService("UnfollowerService") {

    companion object {
        fun start(context: Context, account: Account, userId: Long) {
            val intent = Intent(context, UnfollowerService::class.java)
            intent.putExtra("account", account)
            intent.putExtra("userId", userId)
            context.startService(intent)
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        val account = intent?.getParcelableExtra<Account>("account")
        // Null only when the intent is null; a missing extra gives -1, which the check below
        // rejects.
        val userId: Long? = intent?.getLongExtra("userId", -1)

        if (account != null && userId != null && userId >= 0) {
            val columns = FenixApp.database.columnStore.getImmediate(account.id)

            // Nothing happens when no columns are stored for the account.
            columns?.run {
                filter { it.type == Column.Type.TIMELINE }
                        .forEach { column ->
                            FenixApp.database.tweetStore.deleteUserTweets(account.id, userId, column.id)
                        }
            }
        }
    }
}
