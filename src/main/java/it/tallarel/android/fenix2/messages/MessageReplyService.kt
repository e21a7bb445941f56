/*
 * Handles the inline reply typed into a notification. It reads the reply text through RemoteInput,
 * and the account, recipient id and notification id from the intent extras. It then sends the text
 * as a direct message, stores the returned message in the local store, and removes the
 * notification. IntentService runs onHandleIntent on a worker thread, so the blocking network call
 * stays off the main thread.
 */
package it.tallarel.android.fenix2.messages

import android.app.IntentService
import android.app.RemoteInput
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.data.model.Account
import timber.log.Timber
import twitter4j.DirectMessage
import twitter4j.TwitterException

class MessageReplyService: IntentService("MessageReplyService") {

    companion object {
        const val ARG_REPLY = "arg_reply"
        const val ARG_RECIPIENT_ID = "arg_recipient_id"
        const val ARG_ACCOUNT = "arg_account"
        const val ARG_NOTIFICATION_ID = "arg_notification_id"
    }

    override fun onHandleIntent(intent: Intent?) {
        val results = RemoteInput.getResultsFromIntent(intent)
        val reply = results?.getCharSequence(ARG_REPLY)
        val account = intent?.getParcelableExtra<Account>(ARG_ACCOUNT)
        // -1 marks a missing extra. The recipient id must be positive before anything is sent.
        val recipientId = intent?.getLongExtra(ARG_RECIPIENT_ID, -1L) ?: -1L
        val notificationId = intent?.getIntExtra(ARG_NOTIFICATION_ID, -1) ?: -1

        Timber.d("Quick message reply => $reply")
        if (reply != null && account != null && recipientId > 0) {
            try {
                val sentMessage: DirectMessage = FenixApp.api.twitterClient(account)
                        .sendMessage(recipientId, reply.toString())
                FenixApp.database.directMessages.add(account.id, sentMessage)
            } catch (e: TwitterException) {
                Timber.e(e, "Quick message reply not sent")
            }
        }

        // Runs whether or not the send succeeded. If the id extra was missing, -1 is passed.
        NotificationManagerCompat.from(this).cancel(notificationId)
    }
}
