/*
 * Posts a reply typed inline in a notification. It reads the account, the tweet being answered and
 * the notification id from the extras, and takes the text from the RemoteInput results. It then
 * sends a twitter4j StatusUpdate through the account's client. IntentService runs onHandleIntent
 * on a worker thread, so the blocking updateStatus call does not touch the main thread.
 */
package it.tallarel.android.fenix2.compose

import android.app.IntentService
import android.app.RemoteInput
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Tweet
import timber.log.Timber

class MentionReplyService : IntentService("MentionReplyService"){

    override fun onHandleIntent(intent: Intent?) {
        if (intent == null){
            return
        }
        val account = intent.getParcelableExtra<Account>(ARG_REPLY_ACCOUNT)
        val destTweet = intent.getParcelableExtra<Tweet>(ARG_REPLY_TO_TWEET)
        // A missing id becomes -1, and that value is still passed to cancel below.
        val notificationId = intent.getIntExtra(ARG_REPLY_NOTIFICATION_ID, -1)
        val results = RemoteInput.getResultsFromIntent(intent)
        val replyText = results?.getCharSequence(ARG_REPLY_TEXT)
        // The reply is sent only when the text, the target tweet and the account are all present.
        // If any is missing, nothing is posted, but the notification is still dismissed.
        if (replyText != null && destTweet != null && account != null) {
            val client = FenixApp.api.twitterClient(account)
            Timber.d("Status update for account @${account.screenName}")
            val status = twitter4j.StatusUpdate(replyText.toString())
            status.setInReplyToStatusId(destTweet.id)
            // Asks the API to fill in the reply's mentions from the thread being answered.
            status.isAutoPopulateReplyMetadata = true
            try {
                client.updateStatus(status)
                Timber.d("Finished update for account @${account.screenName}")
            } catch (e: Exception) {
                Timber.e(e, "Status update failed for account @${account.screenName}")
            }
        }
        NotificationManagerCompat.from(this).cancel(notificationId)
    }

    companion object {
        const val ARG_REPLY_ACCOUNT = "arg_reply_account"
        const val ARG_REPLY_TO_TWEET = "arg_reply_to_tweet"
        const val ARG_REPLY_TEXT = "arg_reply_text"
        const val ARG_REPLY_NOTIFICATION_ID = "arg_reply_notification_id"
    }
}
