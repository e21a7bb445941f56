/*
 * Builds the notification for new tweets from an account's favourite users, or returns null when
 * that notification is disabled or nothing new was found. newTweets checks settings, loads tweets
 * newer than the last notified favourite id and prepares the builder with dismiss and show
 * intents. It then delegates to multipleNewTweets or singleNewTweet by count. The intents carry
 * the first returned tweet id under NotificationAction.FAVORITES, which the receiver saves as
 * lastNotifiedFavorite.
 */
package it.tallarel.android.fenix2.notifications

import android.app.Notification
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Html

import com.bumptech.glide.Glide

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.db.DatabaseModule
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.settings.Settings
import it.tallarel.android.fenix2.settings.SyncStatus

import timber.log.Timber

class FavoriteUsersNotification(private val context: Context,
                                private val database: DatabaseModule,
                                private val settings: Settings,
                                private val syncStatus: SyncStatus) {

    /**
     * Inbox layout with a fixed title, the account handle as text and one bold-handle line per
     * tweet.
     */
    private fun multipleNewTweets(account: Account, recentTweets: List<Tweet>,
                                  builder: Notification.Builder): Notification.Builder {
        val title = context.getString(R.string.new_favorite_tweets)
        val subtitle = "@${account.screenName}"

        builder.setSmallIcon(R.drawable.ic_favorite)
                .setContentTitle(title)
                .setContentText(subtitle)
                .setTicker(title)

        builder.extras.putString("it.tallarel.android.fenix2.type", Notifications.Type.FAVORITES.name)
        builder.extras.putLong("it.tallarel.android.fenix2.account_id", account.id)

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
     * Detailed layout for a single tweet: the author in the title, the full text, the tweet's
     * timestamp and the avatar as large icon.
     */
    private fun singleNewTweet(account: Account, tweet: Tweet,
                               builder: Notification.Builder): Notification.Builder {
        val title = context.getString(R.string.user_tweeted, tweet.user.screenName)

        builder.setSmallIcon(R.drawable.ic_favorite)
                .setWhen(tweet.time.time)
                .setContentText(tweet.text)
                .setContentTitle(title)
                .setTicker(title)

        builder.extras.putString("it.tallarel.android.fenix2.type", Notifications.Type.FAVORITES.name)
        builder.extras.putLong("it.tallarel.android.fenix2.account_id", account.id)

        // get() blocks until Glide delivers the bitmap. On any exception only a warning is logged
        // and the icon is skipped.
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
     * accentColor is applied only through setColor here; neither layout helper receives it.
     */
    fun newTweets(notificationId: Int, account: Account, accentColor: Int): Notification.Builder? {
        val notificationSettings = settings.notifications(account)
        if (!notificationSettings.notifyFavoriteUsers) {
            return null
        }
        // The lookup starts after this id, which NotificationAction updates on dismiss or open.
        val lastNotifiedFavoriteId = syncStatus.status(account).lastNotifiedFavorite
        val recentTweets = database.favoriteUsers.getRecentTweets(account.id, lastNotifiedFavoriteId)
        if (recentTweets.isEmpty()) {
            return null
        }

        val extras = Bundle()
        // Only the first returned tweet's id is stored. The empty check above guarantees it
        // exists.
        val mostRecentTweet = recentTweets.firstOrNull()
        if (mostRecentTweet != null) {
            extras.putLong(NotificationAction.FAVORITES, mostRecentTweet.id)
        }

        // The show action ACTION_SHOW_FAVORITES makes NotificationAction open MainActivity.
        val dismissIntent = NotificationAction.dismissIntent(context, notificationId,
                account, extras)
        val showIntent = NotificationAction.showIntent(context,
                NotificationAction.ACTION_SHOW_FAVORITES, notificationId, account, extras)

        val builder = Notification.Builder(context)
                .setDeleteIntent(dismissIntent)
                .setContentIntent(showIntent)
                .setAutoCancel(true)
                .setColor(accentColor)
                .setShowWhen(true)
                .setOnlyAlertOnce(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setSubText("@${account.screenName}")
        }

        builder.extras.putLong("it.tallarel.android.fenix2.account_id", account.id)

        // More than one tweet uses the inbox list; exactly one uses the detailed form.
        return if (recentTweets.size > 1) {
            multipleNewTweets(account, recentTweets, builder)
        } else {
            singleNewTweet(account, recentTweets[0], builder)
        }
    }
}
