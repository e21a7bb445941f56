/*
 * Uploads an account's column reading positions on a background worker and flags the columns as
 * synced on success. start passes the account as a parcelable extra. When reading-position sync is
 * enabled, onHandleIntent loads that account's columns and calls setLastRead. The markers are
 * recorded only when that call returns true.
 */
package it.tallarel.android.fenix2.api.twitter

import android.app.IntentService
import android.content.Context
import android.content.Intent

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.data.model.Account

import timber.log.Timber

class TweetMarkerService : IntentService("TweetMarkerService") {

    companion object {
        fun start(context: Context, account: Account) {
            val intent = Intent(context, TweetMarkerService::class.java)
            intent.putExtra("account", account)
            context.startService(intent)
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        // IntentService runs this off the main thread, so the blocking upload is allowed.
        if (FenixApp.settings.syncReadingPosition && intent != null) {
            val account: Account? = intent.getParcelableExtra("account")
            account?.let {
                Timber.d("Uploading reading positions for $it")
                FenixApp.database.columnStore.getImmediate(it.id)?.let { columns ->
                    if (columns.isNotEmpty() && FenixApp.api.twitterClient(it).tweetMarker.setLastRead(columns)) {
                        FenixApp.database.columnStore.updateColumnsMarker(it)
                    }
                }
            }
        }
    }

}
