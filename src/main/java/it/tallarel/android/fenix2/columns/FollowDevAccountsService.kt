/*
 * A background IntentService that, on every start intent, calls updateFriendship with one fixed
 * user ID through the app's Twitter client, logging and swallowing any TwitterException.
 */
package it.tallarel.android.fenix2.columns

import android.app.IntentService
import android.content.Intent
import it.tallarel.android.fenix2.FenixApp
import timber.log.Timber
import twitter4j.TwitterException

class FollowDevAccountsService : IntentService("follow-accounts") {

  override fun onHandleIntent(intent: Intent?) {
    try {
      FenixApp.api.twitterClient().updateFriendship(2326966093, true)
    } catch (e: TwitterException) {
      Timber.e(e, "Cannot follow dev accounts")
    }
  }
}
