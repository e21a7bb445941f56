/*
 * Deletes a Twitter list on a background worker: start packs the account and the list into an
 * intent, and onHandleIntent calls the remote API for that account, then removes the matching
 * local row.
 */
package it.tallarel.android.fenix2.lists

import android.app.IntentService
import android.content.Context
import android.content.Intent
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.TwitterList
import timber.log.Timber

class DeleteListService : IntentService("DeleteListService") {

    companion object {
        fun start(context: Context, account: Account, list: TwitterList) {
            val intent = Intent(context, DeleteListService::class.java)
            // The extra keys "account" and "list" must match the ones read back in onHandleIntent.
            intent.putExtra("account", account)
            intent.putExtra("list", list)
            context.startService(intent)
        }
    }

    override fun onHandleIntent(intent: Intent?) {

        if (intent == null) {
            return
        }

        // The !! throws if an extra is absent, which start never allows.
        val account = intent.getParcelableExtra<Account>("account")!!
        val list = intent.getParcelableExtra<TwitterList>("list")!!

        // The local row is removed only once the remote call succeeds; a failure is logged and
        // leaves the list in place.
        try {
            FenixApp.api.twitterClient(account).deleteList(list.id)
            FenixApp.database.twitterLists.delete(account.id, list.id)
        } catch (e: Exception) {
            Timber.e(e, "Cannot delete list $list")
        }
    }

}
