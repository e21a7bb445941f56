/*
 * Builds the system notification for new tweets in one column of an account, or returns null when
 * that column's notifications are off or nothing new was found. newColumnTweets reads settings and
 * sync status, loads the tweets and prepares a shared builder with dismiss and show intents. It
 * then hands the builder to multipleNewTweets or singleNewTweet depending on the count. Both
 * intents carry the column id and the first returned tweet id. NotificationAction writes these
 * back into sync status when the notification is dismissed or opened, so later calls start after
 * that tweet.
 */
package it.tallarel.android.fenix2.notifications

import android.app.Notification
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan

import com.bumptech.glide.Glide

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.db.DatabaseModule
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.settings.Settings
import it.tallarel.android.fenix2.settings.SyncStatus

import timber.log.Timber

class ColumnNotification(private val context: Context,
                         private val database: DatabaseModule,
                         private val settings: Settings,
                         private val syncStatus: SyncStatus) {

    /**
     * Inbox-style layout. The title is the column label, the collapsed text is the account handle,
     * and each tweet becomes one line with the author's handle in bold.
     */
    private fun multipleNewTweets(account: Account, column: Column, recentTweets: List<Tweet>,
                                  builder: Notification.Builder, accentColor: Int): Notification.Builder {
        val columnName = column.getLabel(context)
        val title = SpannableString(context.getString(R.string.column_new_tweets, columnName))
        // Colours the first columnName.length characters of the formatted title. A 5-character
        // label colours indices 0 to 4. With INCLUSIVE_EXCLUSIVE, text inserted at index 0 takes
        // the colour and text appended after index 5 does not.
        title.setSpan(ForegroundColorSpan(accentColor), 0, columnName.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        val subtitle = "@${account.screenName}"

        builder.setSmallIcon(R.drawable.ic_fenix_notification)
                .setContentTitle(title)
                .setContentText(subtitle)
                .setTicker(title)

        // These keys go into the notification's own extras, separate from the intent Bundle built
        // in newColumnTweets.
        builder.extras.putString("it.tallarel.android.fenix2.type", Notifications.Type.COLUMN.name)
        builder.extras.putLong("it.tallarel.android.fenix2.column_id", column.id)

        val inboxStyle = Notification.InboxStyle()
        inboxStyle.setBigContentTitle(title)
                .setSummaryText("@${account.screenName}")

        for (tweet in recentTweets) {
            val line = Html.fromHtml("<b>@${tweet.user.screenName}</b> ${tweet.text}")
            inboxStyle.addLine(line)
        }

        builder.style = inboxStyle

        return builder
    }

    /**
     * Single-tweet layout. The title names the column and the author, the text is the whole tweet,
     * the timestamp is the tweet's time and the author's avatar becomes the large icon.
     */
    private fun singleNewTweet(tweet: Tweet, column: Column, builder: Notification.Builder,
                               accentColor: Int): Notification.Builder {
        val columnName = column.getLabel(context)
        val title = SpannableString(context.getString(R.string.column_user_tweeted,
                columnName, tweet.user.screenName))
        title.setSpan(ForegroundColorSpan(accentColor), 0, columnName.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        builder.setSmallIcon(R.drawable.ic_fenix_notification)
                .setWhen(tweet.time.time)
                .setContentText(tweet.text)
                .setContentTitle(title)
                .setTicker(title)

        builder.extras.putString("it.tallarel.android.fenix2.type", Notifications.Type.COLUMN.name)
        builder.extras.putLong("it.tallarel.android.fenix2.column_id", column.id)

        // target.get() waits for Glide to produce the 512x512 centre-cropped bitmap, so this call
        // blocks its thread. Any exception is logged and the notification keeps no large icon.
        try {
            val target = Glide.with(context)
                    .load(tweet.user.profileImageUrl)
                    .asBitmap()
                    .centerCrop()
                    .into(512, 512)
            val largeIcon = target.get()
            builder.setLargeIcon(largeIcon)
        } catch (e: Exception) {
            Timber.w(e, "Cannot load profile image")
        }

        return builder
    }

    /**
     * Returns null in two cases: the column is muted in this account's notification settings, or
     * no tweets come back after the last notified id.
     */
    fun newColumnTweets(notificationId: Int, account: Account, column: Column,
                        accentColor: Int): Notification.Builder? {
        val notificationSettings = settings.notifications(account)
        if (!notificationSettings.notifyColumn(column)) {
            return null
        }
        // Reads the per-column id that NotificationAction stores through
        // lastColumnNotification(columnId, tweetId).
        val lastNotifiedColumnId = syncStatus.status(account).lastColumnNotification(column)
        val recentTweets = database.tweetStore.getRecentTweets(column, lastNotifiedColumnId)
        if (recentTweets.isEmpty()) {
            return null
        }

        val extras = Bundle()
        extras.putLong(NotificationAction.COLUMN_ID, column.id)
        // The first tweet of the returned list is the one recorded. After the empty check above it
        // is always present.
        val mostRecentTweet = recentTweets.firstOrNull()
        if (mostRecentTweet != null) {
            extras.putLong(NotificationAction.COLUMN_TWEET, mostRecentTweet.id)
        }

        // Both PendingIntents use notificationId as request code. Their different actions keep
        // them distinct, and FLAG_UPDATE_CURRENT replaces the extras of an earlier one with the
        // same action.
        val dismissIntent = NotificationAction.dismissIntent(context, notificationId,
                account, extras)
        val showIntent = NotificationAction.showIntent(context,
                NotificationAction.ACTION_SHOW_COLUMN, notificationId, account, extras)

        val builder = Notification.Builder(context)
                .setDeleteIntent(dismissIntent)
                .setContentIntent(showIntent)
                .setAutoCancel(true)
                .setColor(accentColor)
                .setShowWhen(true)
                .setOnlyAlertOnce(true)
        // Sub text is set only on Android N and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setSubText("@${account.screenName}")
        }

        builder.extras.putLong("it.tallarel.android.fenix2.account_id", account.id)

        // One tweet gets the detailed layout; two or more get the inbox list.
        return if (recentTweets.size > 1) {
            multipleNewTweets(account, column, recentTweets, builder, accentColor)
        } else {
            singleNewTweet(recentTweets[0], column, builder, accentColor)
        }
    }
}
