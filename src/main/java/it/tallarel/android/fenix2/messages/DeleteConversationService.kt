/*
 * Deletes a whole conversation with one user in a background IntentService. start packs the
 * account and user into the intent as parcelable extras. onHandleIntent then deletes each stored
 * message with that user, both on the server and in the local direct message table, inside one
 * database transaction.
 */
package it.tallarel.android.fenix2.messages

import android.app.IntentService
import android.content.Context
import android.content.Intent

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.User

import timber.log.Timber

import twitter4j.TwitterException

class DeleteConversationService : IntentService("DeleteConversationService") {

    companion object {
        fun start(context: Context, account: Account, user: User) {
            val intent = Intent(context, DeleteConversationService::class.java)
            intent.putExtra("account", account)
            intent.putExtra("user", user)
            context.startService(intent)
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        val account = intent?.getParcelableExtra<Account>("account")
        val user = intent?.getParcelableExtra<User>("user")
        // A null intent or a missing extra makes the request do nothing.
        if (account != null && user != null) {
            val client = FenixApp.api.twitterClient(account)
            val db = FenixApp.database.directMessages
            db.newTransaction().use {
                db.getImmediate(account.id, user.id).forEach { message ->
                    try {
                        client.deleteMessage(message.id)
                    } catch (e: TwitterException) {
                        Timber.e(e, "Cannot delete message $message")
                    }
                    // The local row is removed even when the server call failed, so the
                    // conversation always disappears locally.
                    db.delete(message.id)
                }
                it.markSuccessful()
            }
        }
    }
}
