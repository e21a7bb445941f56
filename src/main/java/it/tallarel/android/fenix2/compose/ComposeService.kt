/*
 * Posts a composed status to one or more accounts on the service's background worker, either as
 * one tweet or as a chain of segments where each replies to the one before. send and sendChain
 * pack the update, the accounts and a chain flag into an intent. onHandleIntent reads them back,
 * shows an ongoing foreground notification, checks the network and dispatches. The posting paths
 * upload attachments, post through the Twitter client and store the hashtags of each posted
 * status. A failure replaces the progress notification with an error notification that opens the
 * compose screen, usually with the update saved as a draft.
 */
package it.tallarel.android.fenix2.compose

import android.app.IntentService
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.utils.extension.isNetworkAvailable

import java.io.File

import timber.log.Timber

import twitter4j.GeoLocation
import twitter4j.TwitterException
import twitter4j.excludeReplyUserIds
import twitter4j.mediaIds
import twitter4j.excludeReplyUserIds
import twitter4j.mediaIds

class ComposeService : IntentService("compose") {

    /**
     * The keys are shared by the launchers and onHandleIntent, so a key changed on one side must
     * change on the other.
     */
    companion object {
        private const val ARG_ACCOUNTS = "arg_accounts"
        private const val ARG_CHAIN = "arg_chain"
        private const val ARG_STATUS = "arg_status"
        /**
         * This is kept apart from NOTIFICATION_ID so that onError can cancel the progress
         * notification without removing the error notice it has just posted.
         */
        private const val ERROR_NOTIFICATION_ID = 100
        private const val NOTIFICATION_ID = 99
        const val NOTIFICATIONS_CHANNEL_ID = "compose_notifications"

        /**
         * No chain flag is set, so onHandleIntent reads false and posts the whole text as a single
         * status for each account.
         */
        fun send(context: Context, accounts: List<Account>, statusUpdate: StatusUpdate) {
            val intent = Intent(context, ComposeService::class.java)
            intent.putExtra(ARG_STATUS, statusUpdate)
            // Accounts travel as a Parcelable array, which onHandleIntent reads with
            // getParcelableArrayExtra and casts back to Account.
            intent.putExtra(ARG_ACCOUNTS, accounts.toTypedArray())
            context.startService(intent)
        }

        fun sendChain(context: Context, accounts: List<Account>, statusUpdate: StatusUpdate) {
            val intent = Intent(context, ComposeService::class.java)
            intent.putExtra(ARG_CHAIN, true)
            intent.putExtra(ARG_STATUS, statusUpdate)
            intent.putExtra(ARG_ACCOUNTS, accounts.toTypedArray())
            context.startService(intent)
        }
    }

    /**
     * This is set in onCreate. Because it is nullable, every notify or cancel is skipped if it is
     * still null.
     */
    private var notifications: NotificationManager? = null

    /**
     * The back stack puts ComposeActivity's parents under it. When saveDraft is true, the update
     * is stored and the value returned by drafts.add travels as the "from_draft" extra.
     */
    private fun onError(statusUpdate: StatusUpdate, title: String, message: String, saveDraft: Boolean = true) {
        val stackBuilder = TaskStackBuilder.create(this)
                .addParentStack(ComposeActivity::class.java)
        val intent = Intent(this, ComposeActivity::class.java)
        if (saveDraft) {
            intent.putExtra("from_draft", FenixApp.database.drafts.add(statusUpdate))
        }
        stackBuilder.addNextIntent(intent)
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with this request code, so the
        // notification carries the newest intent extras.
        val resultPendingIntent = stackBuilder.getPendingIntent(NOTIFICATION_ID,
                PendingIntent.FLAG_CANCEL_CURRENT)

        val builder = NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_fenix_notification)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(NOTIFICATIONS_CHANNEL_ID)
        }

        // The error is posted first, and then the ongoing progress notification under
        // NOTIFICATION_ID is removed.
        notifications?.notify(ERROR_NOTIFICATION_ID, builder.build())
        notifications?.cancel(NOTIFICATION_ID)
    }

    /**
     * This posts the success text under NOTIFICATION_ID and then cancels that same ID straight
     * away.
     */
    private fun onFinished() {
        val string = getString(R.string.tweet_posted)
        val builder = NotificationCompat.Builder(this)
                .setContentText(string)
                .setTicker(string)
                .setSmallIcon(R.drawable.ic_fenix_notification)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(NOTIFICATIONS_CHANNEL_ID)
        }
        notifications?.notify(NOTIFICATION_ID, builder.build())
        notifications?.cancel(NOTIFICATION_ID)
    }

    /**
     * This relies on onError's default saveDraft, so an offline attempt is always kept as a draft.
     */
    private fun onNetworkError(update: StatusUpdate) {
        val title = getString(R.string.cannot_post_tweet)
        val message = getString(R.string.you_are_offline_tap_to_retry)
        onError(update, title, message)
    }

    /**
     * The notification is ongoing and shows indeterminate progress (0, 0, true). It runs before
     * any posting, and it shares NOTIFICATION_ID with the later notify and cancel calls.
     */
    private fun onStart() {
        val message = getString(R.string.posting_tweet)
        val builder = NotificationCompat.Builder(this)
                .setContentTitle(message)
                .setOngoing(true)
                .setProgress(0, 0, true)
                .setSmallIcon(R.drawable.ic_fenix_notification)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(NOTIFICATIONS_CHANNEL_ID)
        }
        startForeground(NOTIFICATION_ID, builder.build())
    }

    private fun onTwitterError(e: TwitterException, update: StatusUpdate) {
        val title = getString(R.string.cannot_post_tweet)
        // Error code 187 shows the already-sent message and saves no draft. Every other Twitter
        // error saves the update as a draft and offers a retry.
        if (e.errorCode == 187) {
            val message = getString(R.string.you_already_sent_this_tweet)
            onError(update, title, message, false)
        } else {
            val message = getString(R.string.tap_to_retry)
            onError(update, title, message, true)
        }
    }

    /**
     * All inserts run in one transaction, which use closes even when an exception is thrown.
     * markSuccessful is reached only after every add returns, and a null entity array adds
     * nothing.
     */
    private fun rememberHashtags(status: twitter4j.Status) {
        val hashtags = FenixApp.database.hashtags
        hashtags.newTransaction().use { transaction ->
            status.hashtagEntities?.forEach { hashtags.add(it.text) }
            transaction.markSuccessful()
        }
    }

    private fun tweet(account: Account, update: StatusUpdate) {
        val settings = FenixApp.settings
        val client = TwitterClient(account, settings.twitterKey)
        Timber.d("Status update for account @${account.screenName}")
        val twitterUpdate = twitter4j.StatusUpdate(update.text)
        // Without a reply target the id is -1, and reply metadata is filled in automatically only
        // when replying.
        twitterUpdate.inReplyToStatusId = update.inReplyToStatus?.id ?: -1
        twitterUpdate.isAutoPopulateReplyMetadata = update.inReplyToStatus != null
        if (update.excludeRecipients.isNotEmpty()) {
            twitterUpdate.excludeReplyUserIds =
                    update.excludeRecipients.map { it.id }.toLongArray()
        }
        // Attachments upload in list order: videos go through uploadVideo and everything else
        // through uploadMedia. Alt text is sent once the media id is known. An exception here
        // stops the method before the status is posted.
        twitterUpdate.mediaIds = update.attachments.map { attachment ->
            Timber.d("Uploading media $attachment")
            val id = if (attachment.type == Attachment.Type.VIDEO) {
                client.uploadVideo(File(attachment.path))
            } else {
                client.uploadMedia(File(attachment.path))
            }
            attachment.altText?.let { text ->
                client.uploadAltText(id, text)
            }
            id
        }.toLongArray()
        val latitude = update.latitude
        val longitude = update.longitude
        // A location is attached only when both coordinates are present.
        if (latitude != null && longitude != null) {
            twitterUpdate.location = GeoLocation(latitude, longitude)
        }
        // A quote is expressed by setting the quoted tweet's permalink as the attachment URL.
        update.quotedTweet?.let { tweet ->
            twitterUpdate.attachmentUrl = tweet.permalink()
        }
        rememberHashtags(client.updateStatus(twitterUpdate))
        Timber.d("Finished update for account @${account.screenName}")
    }

    private fun tweet(account: Account, update: StatusUpdate, segments: List<String>) {
        val settings = FenixApp.settings
        val client = TwitterClient(account, settings.twitterKey)
        Timber.d("Status chain update for account @${account.screenName}")
        // The accumulator carries the previous segment's status id. For example, with segments [a,
        // b, c], a replies to the original target and returns id 10, b replies to 10 and returns
        // 11, and c replies to 11.
        segments.foldIndexed<String, Long?>(null) { i, id, segment ->
            val twitterUpdate = twitter4j.StatusUpdate(segment)
            // Only the first segment carries the attachments, which have no alt text on this path,
            // and the quote.
            if (i == 0) {
                twitterUpdate.inReplyToStatusId = update.inReplyToStatus?.id ?: -1
                twitterUpdate.isAutoPopulateReplyMetadata =
                        update.inReplyToStatus != null
                twitterUpdate.mediaIds = update.attachments.map {
                    Timber.d("Uploading media $it")
                    if (it.type == Attachment.Type.VIDEO) {
                        client.uploadVideo(File(it.path))
                    } else {
                        client.uploadMedia(File(it.path))
                    }
                }.toLongArray()
                update.quotedTweet?.let { tweet ->
                    twitterUpdate.attachmentUrl = tweet.permalink()
                }
            } else {
                // For i > 0 the accumulator already holds the previous status id, so each segment
                // replies to the one before it.
                twitterUpdate.inReplyToStatusId = id ?: -1
                twitterUpdate.isAutoPopulateReplyMetadata = id != null
            }
            // Reply exclusions and location are applied to every segment, not only the first.
            if (update.excludeRecipients.isNotEmpty()) {
                twitterUpdate.excludeReplyUserIds =
                        update.excludeRecipients.map { it.id }.toLongArray()
            }
            val latitude = update.latitude
            val longitude = update.longitude
            if (latitude != null && longitude != null) {
                twitterUpdate.location = GeoLocation(latitude, longitude)
            }
            val status = client.updateStatus(twitterUpdate)
            rememberHashtags(status)
            Timber.d("Posted chain segment ${i + 1}")
            status.id
        }
        Timber.d("Finished chain update for account @${account.screenName}")
    }

    /**
     * Accounts are posted in order. A TwitterException stops the loop, leaving earlier accounts
     * already posted, and onFinished runs only if every account succeeds.
     */
    private fun tweet(accounts: List<Account>, update: StatusUpdate) {
        try {
            for (account in accounts) {
                tweet(account, update)
            }
            onFinished()
        } catch (e: TwitterException) {
            Timber.e(e, "Cannot post tweet")
            onTwitterError(e, update)
        }
    }

    private fun tweetChain(accounts: List<Account>, update: StatusUpdate) {
        // The text is split once, and the same segments are reused for each account.
        val segments = TweetStorm.splitWithIndicator(update)
        try {
            for (account in accounts) {
                tweet(account, update, segments)
            }
            onFinished()
        } catch (e: TwitterException) {
            Timber.e(e, "Cannot post tweet")
            onTwitterError(e, update)
        }
    }

    override fun onCreate() {
        super.onCreate()
        notifications = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    override fun onHandleIntent(intent: Intent?) {
        // onStart runs before the extras are validated. If either extra is missing, nothing is
        // posted.
        if (intent == null) return
        onStart()
        val update = intent.getParcelableExtra<StatusUpdate>(ARG_STATUS)
        val accounts = intent.getParcelableArrayExtra(ARG_ACCOUNTS)?.map { it as Account }
        if (update != null && accounts != null) {
            // When offline, the update is saved as a draft with an error notice and nothing is
            // posted.
            if (!isNetworkAvailable()) {
                onNetworkError(update)
                return
            }
            if (intent.getBooleanExtra(ARG_CHAIN, false)) {
                tweetChain(accounts, update)
            } else {
                tweet(accounts, update)
            }
        }
    }
}
