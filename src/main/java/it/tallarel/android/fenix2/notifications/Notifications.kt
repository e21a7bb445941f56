/*
 * Builds and posts the app's Android notifications for direct messages, interactions, mentions,
 * column tweets and favorite-user tweets, using one slot per account and kind. Each public new*
 * method checks the account's notification settings. It then reads what arrived after the last
 * notified id recorded in SyncStatus and picks an inbox summary for several items or a detailed
 * layout for one. Every finished builder goes through sendNotification, where registered listeners
 * may claim it before per-account vibration, sound, lights and channel are applied and it is
 * posted. On Android O and later a channel is created per account, starting when the class is
 * constructed, and the companion clears posted notifications by recomputing the same ids.
 */
package it.tallarel.android.fenix2.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html

import com.bumptech.glide.Glide

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.compose.ComposeActivity
import it.tallarel.android.fenix2.compose.MentionReplyService
import it.tallarel.android.fenix2.data.db.DatabaseModule
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Activity
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.DirectMessage
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.messages.MessageReplyService
import it.tallarel.android.fenix2.settings.Settings
import it.tallarel.android.fenix2.settings.SyncStatus

import timber.log.Timber

/**
 * Constructing an instance already creates notification channels, so it reads the database's
 * account store and the settings immediately.
 */
class Notifications(
    private val context: Context,
    private val database: DatabaseModule,
    private val settings: Settings,
    private val syncStatus: SyncStatus
) {

    /**
     * Each name is written as a string under EXTRA_TYPE, so code reading a notification's extras
     * can tell which kind produced it.
     */
    enum class Type {
        INTERACTIONS,
        MENTIONS,
        MESSAGE,
        COLUMN,
        FAVORITES,
    }

    /**
     * One accent colour shared by every notification built here; it is also handed to the column
     * and favorite helpers.
     */
    private val accentColor = Color.parseColor("#e53935")
    private val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * The column and favorite helpers only build the notification; this class assigns the id and
     * posts it through sendNotification.
     */
    private val columnNotifications = ColumnNotification(context, database, settings, syncStatus)
    private val favoriteNotifications = FavoriteUsersNotification(context, database, settings, syncStatus)

    companion object {
        // These are base values, not final ids: notificationId adds the account id so that each
        // account gets its own slot for each kind.
        private const val INTERACTIONS_ID = 9999
        private const val MENTIONS_ID = 10000
        private const val MESSAGES_ID = 10001
        private const val COLUMN_ID = 10002
        private const val FAVORITES_ID = 10003

        const val EXTRA_TYPE = "it.tallarel.android.fenix2.type"
        const val EXTRA_ACCOUNT_ID = "it.tallarel.android.fenix2.account_id"
        const val EXTRA_COLUMN_ID = "it.tallarel.android.fenix2.column_id"

        private fun clear(context: Context, id: Int) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(id)
        }

        // Example: account id 5 gives interactions 9999 + 5 = 10004 and mentions 10000 + 5 =
        // 10005. The Long account id is narrowed with toInt.
        private fun notificationId(id: Int, account: Account): Int = id + account.id.toInt()

        // Column ids are negated, which keeps them apart from the positive per-account ids:
        // COLUMN_ID 10002, account 5 and column 3 give -10002 - 5 - 3 = -10010.
        private fun notificationId(id: Int, account: Account, column: Column): Int =
            -id - account.id.toInt() - column.id.toInt()

        // Each clear function rebuilds the id with the same formula used when posting, so it
        // cancels the notification that the matching new* method posted; cancelling an id with
        // nothing showing has no effect.
        fun clearInteractions(context: Context, account: Account) =
            clear(context, notificationId(INTERACTIONS_ID, account))

        fun clearMentions(context: Context, account: Account) =
            clear(context, notificationId(MENTIONS_ID, account))

        fun clearMessages(context: Context, account: Account) =
            clear(context, notificationId(MESSAGES_ID, account))

        fun clearColumnNotifications(context: Context, account: Account, column: Column) =
            clear(context, notificationId(COLUMN_ID, account, column))

        fun clearFavorites(context: Context, account: Account) =
            clear(context, notificationId(FAVORITES_ID, account))
    }

    /**
     * Runs after the property initializers above it, so nm exists when channels are created;
     * listeners, declared below, is not initialized yet, and setupAppChannels does not touch it.
     */
    init {
        setupAppChannels()
    }

    /**
     * Each listener receives a freshly built Notification before posting and returns true to claim
     * it, which stops the system notification. Removal only works with the same function instance
     * that was added.
     */
    private val listeners = mutableListOf<(Notification) -> Boolean>()

    fun addListener(listener: (Notification) -> Boolean) {
        listeners.add(listener)
    }

    fun removeListener(listener: (Notification) -> Boolean) {
        listeners.remove(listener)
    }

    /**
     * Notifies a few recent activities merging them into a single notifications.
     */
    private fun notifyInteractions(
        account: Account,
        recentInteractions: List<Activity>,
        builder: Notification.Builder
    ): Notification.Builder {
        // The count is formatted into the title from the list size, so three activities produce a
        // title built from 3.
        val totalCount = context.getString(R.string.new_interactions, recentInteractions.size)
        val identity = "@${account.screenName}"
        // Basics
        builder
            .setSmallIcon(R.drawable.ic_fenix_notification)
            .setContentTitle(totalCount)
            .setContentText(identity)
            .setTicker(totalCount)

        // Extras
        builder.extras.putString(EXTRA_TYPE, Type.INTERACTIONS.name)

        // Style
        val inbox = Notification.InboxStyle()
        inbox.setBigContentTitle(totalCount)
            .setSummaryText(identity)
        // Each activity becomes one HTML line with the actor in bold. The when has no else branch,
        // so adding an Activity.Type value will not compile until it gets a line here.
        for (interaction in recentInteractions) {
            val who = interaction.source.screenName
            val action = when (interaction.type) {
                Activity.Type.FOLLOW -> "<b>@$who follows you</b>"
                Activity.Type.LIKE -> "<b>@$who liked</b> ${interaction.text}"
                Activity.Type.RETWEET -> "<b>@$who retweeted</b> ${interaction.text}"
            }
            // Html.fromHtml turns the b tags into bold spans for the inbox line.
            inbox.addLine(Html.fromHtml(action))
        }
        builder.setStyle(inbox)

        return builder
    }

    private fun notifyActivity(
        activity: Activity,
        builder: Notification.Builder
    ): Notification.Builder {
        // Single-activity layout: the small icon and title depend on the type, and FOLLOW sets no
        // content text because there is no tweet text to show.
        val who = activity.source.screenName

        // Basics
        builder.setWhen(activity.time.time)
        val contentTitle = when (activity.type) {
            Activity.Type.FOLLOW -> {
                builder.setSmallIcon(R.drawable.ic_follow)
                context.getString(R.string.followed_by, who)
            }
            Activity.Type.LIKE -> {
                builder.setSmallIcon(R.drawable.ic_like)
                    .setContentText(activity.text)
                context.getString(R.string.like_by, who)
            }
            Activity.Type.RETWEET -> {
                builder.setSmallIcon(R.drawable.ic_retweet)
                    .setContentText(activity.text)
                context.getString(R.string.retweet_by, who)
            }
        }

        builder
            .setContentTitle(contentTitle)
            .setTicker(contentTitle)

        // Large icon
        try {
            // Glide's get() blocks the calling thread until the 512 by 512 centre-cropped bitmap
            // is ready; any failure is logged, and the notification still goes out without a large
            // icon.
            builder.setLargeIcon(
                Glide.with(context)
                    .load(activity.source.profileImageUrl)
                    .asBitmap()
                    .centerCrop()
                    .into(512, 512)
                    .get()
            )
        } catch (ex: Exception) {
            Timber.w(ex, "Cannot load profile image")
        }

        // Extras
        builder.extras.putString(EXTRA_TYPE, Type.INTERACTIONS.name)

        return builder
    }

    /**
     * Notifies a few recent mentions merging them into a single notifications.
     */
    private fun notifyMentions(
        account: Account,
        recentMentions: List<Tweet>,
        builder: Notification.Builder
    ): Notification.Builder {
        // Same shape as notifyInteractions: the title counts the mentions and the account handle
        // is the summary line.
        val totalCount = context.getString(R.string.new_mentions, recentMentions.size)
        val identity = "@${account.screenName}"

        // Basics
        builder
            .setSmallIcon(R.drawable.ic_mention)
            .setContentTitle(totalCount)
            .setContentText(identity)
            .setTicker(totalCount)

        // Extras
        builder.extras.putString(EXTRA_TYPE, Type.MENTIONS.name)

        // Style
        val inbox = Notification.InboxStyle()
        inbox.setBigContentTitle(totalCount)
            .setSummaryText(identity)
        for (mention in recentMentions) {
            // Each mention line is the author in bold followed by the tweet text, parsed as HTML.
            val summary = "<b>@${mention.user.screenName}</b> ${mention.text}"
            inbox.addLine(Html.fromHtml(summary))
        }
        builder.setStyle(inbox)

        return builder
    }

    private fun notifyMention(
        account: Account,
        mention: Tweet,
        notificationId: Int,
        builder: Notification.Builder
    ): Notification.Builder {
        // The author's screen name is formatted into the title; BigTextStyle lets the full tweet
        // text expand beyond one line.
        val contentTitle = context.getString(R.string.mentioned_by, mention.user.screenName)

        // Basics
        builder
            .setSmallIcon(R.drawable.ic_compose_mention)
            .setWhen(mention.time.time)
            .setContentText(mention.text)
            .setContentTitle(contentTitle)
            .setStyle(Notification.BigTextStyle().bigText(mention.text)) // required for long texts
            .setTicker(contentTitle)

        // Extras
        builder.extras.putString(EXTRA_TYPE, Type.MENTIONS.name)

        // Large icon
        try {
            // Same blocking avatar fetch as notifyActivity; failure only drops the large icon.
            builder.setLargeIcon(
                Glide.with(context)
                    .load(mention.user.profileImageUrl)
                    .asBitmap()
                    .centerCrop()
                    .into(512, 512)
                    .get()
            )
        } catch (ex: Exception) {
            Timber.w(ex, "Cannot load profile image")
        }

        // Action
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val replyIntent = Intent(context, MentionReplyService::class.java)
            replyIntent.putExtra("arg_reply_notification_id", notificationId)
            replyIntent.putExtra("arg_reply_account", account)
            replyIntent.putExtra("arg_reply_to_tweet", mention)
            // Request code 0 with FLAG_CANCEL_CURRENT: a later matching PendingIntent for the same
            // service cancels this one, so only the newest reply action stays live.
            val replyPendingIntent = PendingIntent.getService(
                context,
                0,
                replyIntent,
                PendingIntent.FLAG_CANCEL_CURRENT
            )
            // The typed text arrives in the service's RemoteInput results under this key.
            val remoteInput = RemoteInput.Builder("arg_reply_text")
                .setLabel(context.getString(R.string.reply))
                .build()
            val replyAction = Notification.Action.Builder(
                R.drawable.ic_reply,
                context.getString(R.string.reply),
                replyPendingIntent
            ).addRemoteInput(remoteInput).build()
            builder.addAction(replyAction)
        } else {
            // Before N there is no inline reply, so the action opens the compose screen with the
            // tweet passed as an extra.
            val replyIntent = Intent(context, ComposeActivity::class.java)
            replyIntent.putExtra("reply_to_tweet", mention)
            val replyPendingIntent =
                PendingIntent.getActivity(
                    context,
                    0,
                    replyIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT
                )
            val replyBuilder = Notification.Action.Builder(
                R.drawable.ic_reply,
                context.getString(R.string.reply),
                replyPendingIntent
            )
            builder.addAction(replyBuilder.build())
        }

        return builder
    }

    /**
     * Shows a notification composed by a new direct message.
     */
    fun newMessages(account: Account) {
        // Returns early, with nothing built or posted, when message notifications are off for this
        // account.
        if (!settings.notifications(account).notifyMessages) {
            return
        }

        val status = syncStatus.status(account)
        // With a stored marker above 0 it fetches every message after it; without one it takes
        // only the newest message, so at most one is shown. Filtering follows, so if that single
        // newest message was sent rather than received, the list is empty and nothing is posted.
        val recentMessages = if (status.lastNotifiedMessage > 0) {
            database.directMessages.getRecent(account.id, status.lastNotifiedMessage)
        } else {
            database.directMessages.getMostRecent(account.id)?.let { listOf(it) } ?: emptyList()
        }.filter {
            it.type == DirectMessage.Type.RECEIVED
        }

        if (recentMessages.isEmpty()) {
            // Nothing to notify
            return
        }

        val id = notificationId(MESSAGES_ID, account)
        val info = Bundle()
        // The first message's id goes into the bundle used by the dismiss intent and the content
        // intents.
        recentMessages.firstOrNull()?.let { info.putLong(NotificationAction.MESSAGE, it.id) }
        val dismissIntent = NotificationAction.dismissIntent(context, id, account, info)

        val notification = Notification.Builder(context)
            .setDeleteIntent(dismissIntent)
            .setAutoCancel(true)
            .setColor(accentColor)
            .setShowWhen(true)
            .setSmallIcon(R.drawable.ic_message)
            .setOnlyAlertOnce(true)

        // The sub text showing the account handle is only set from N on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notification.setSubText("@" + account.screenName)
        }

        notification.extras.putString(EXTRA_TYPE, Type.MESSAGE.name)
        notification.extras.putLong(EXTRA_ACCOUNT_ID, account.id)

        // Two or more messages give an inbox summary that opens the message list; exactly one
        // gives a detailed notification that opens that conversation and may carry a reply action.
        val built = if (recentMessages.size > 1) {
            // Large notification
            val totalCount = context.getString(R.string.new_messages, recentMessages.size)
            val identity = "@${account.screenName}"
            val contentIntent =
                NotificationAction.showIntent(
                    context,
                    NotificationAction.ACTION_SHOW_MESSAGES,
                    id,
                    account,
                    info
                )

            // Actions
            notification
                .setSmallIcon(R.drawable.ic_message)
                .setContentTitle(totalCount)
                .setContentText(identity)
                .setContentIntent(contentIntent)
                .setTicker(totalCount)

            // Style
            val inbox = Notification.InboxStyle()
            inbox.setBigContentTitle(totalCount)
                .setSummaryText(identity)
            for (message in recentMessages) {
                // One bold sender plus text line per received message, in the order the database
                // returned them.
                val summary = "<b>@${message.user.screenName}</b> ${message.text}"
                inbox.addLine(Html.fromHtml(summary))
            }
            notification.setStyle(inbox)

            notification
        } else {
            // Smaller notification
            val message = recentMessages[0]
            val contentTitle = context.getString(R.string.new_message_by, message.user.screenName)

            // Action
            info.putParcelable(NotificationAction.USER_CONVERSATION, message.user)
            val action =
                NotificationAction.showIntent(
                    context,
                    NotificationAction.ACTION_SHOW_CONVERSATION,
                    id,
                    account,
                    info
                )

            // Basics
            notification
                .setWhen(message.time.time)
                .setContentText(message.text)
                .setContentTitle(contentTitle)
                .setStyle(Notification.BigTextStyle().bigText(message.text)) // required for long texts
                .setTicker(contentTitle)
                .setContentIntent(action)

            // Large icon
            try {
                // Blocking avatar fetch as for mentions; on failure the notification has no large
                // icon.
                notification.setLargeIcon(
                    Glide.with(context)
                        .load(message.user.profileImageUrl)
                        .asBitmap()
                        .centerCrop()
                        .into(512, 512)
                        .get()
                )
            } catch (ex: Exception) {
                Timber.w(ex, "Cannot load profile image")
            }

            // Quick action
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val replyIntent = Intent(context, MessageReplyService::class.java)
                replyIntent.putExtra("arg_notification_id", id)
                replyIntent.putExtra("arg_account", account)
                // The reply service receives the notification id, the account and the sender's id,
                // so the answer goes back to that user.
                replyIntent.putExtra("arg_recipient_id", message.user.id)
                val replyPendingIntent = PendingIntent.getService(
                    context,
                    0,
                    replyIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT
                )
                // The typed reply reaches MessageReplyService under this RemoteInput key.
                val remoteInput = RemoteInput.Builder("arg_reply")
                    .setLabel(context.getString(R.string.reply))
                    .build()
                val replyAction = Notification.Action.Builder(
                    R.drawable.ic_reply,
                    context.getString(R.string.reply),
                    replyPendingIntent
                ).addRemoteInput(remoteInput).build()
                notification.addAction(replyAction)
            }

            notification
        }

        sendNotification(account, id, built)
    }

    fun newInteraction(account: Account) {
        // Interactions follow the same flow as messages: settings check, marker-based fetch, then
        // single or summary layout.
        if (!settings.notifications(account).notifyActivity) return

        val status = syncStatus.status(account)
        // Without a marker above 0, only the newest activity is fetched, so a first sync shows at
        // most one.
        val recentActivities = if (status.lastNotifiedActivity > 0) {
            database.activities.getRecent(account.id, status.lastNotifiedActivity)
        } else {
            database.activities.getMostRecent(account.id)?.let { listOf(it) } ?: emptyList()
        }

        if (recentActivities.isEmpty()) {
            // Nothing to notify
            return
        }

        val id = notificationId(INTERACTIONS_ID, account)
        val extra = Bundle()
        // The highest activity id is stored, whereas messages and mentions store the first
        // element's id. The list is non-empty here, so maxBy returns a value.
        recentActivities.maxBy { it.id }?.let { extra.putLong(NotificationAction.ACTIVITY, it.id) }
        val dismissIntent = NotificationAction.dismissIntent(context, id, account, extra)
        val contentIntent =
            NotificationAction.showIntent(
                context,
                NotificationAction.ACTION_SHOW_INTERACTIONS,
                id,
                account,
                extra
            )

        // General settings
        val builder = Notification.Builder(context)
            .setDeleteIntent(dismissIntent)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setColor(accentColor)
            .setShowWhen(true)
            .setOnlyAlertOnce(true)

        // Same as for messages: the account handle as sub text on N and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setSubText("@" + account.screenName)
        }

        builder.extras.putLong(EXTRA_ACCOUNT_ID, account.id)

        // Build the notification
        val notification = if (recentActivities.size > 1) {
            notifyInteractions(account, recentActivities, builder)
        } else {
            notifyActivity(recentActivities[0], builder)
        }

        sendNotification(account, id, notification)
    }

    fun newMention(account: Account) {
        if (!settings.notifications(account).notifyMentions) {
            return
        }

        val status = syncStatus.status(account)
        // Same marker logic: everything after the last notified mention, or only the newest when
        // no marker exists.
        val recentMentions = if (status.lastNotifiedMention > 0) {
            database.mentions.getRecent(account.id, status.lastNotifiedMention)
        } else {
            database.mentions.getMostRecent(account.id)?.let { listOf(it) } ?: emptyList()
        }

        if (recentMentions.isEmpty()) {
            // Nothing to notify
            return
        }

        val id = notificationId(MENTIONS_ID, account)
        val info = Bundle()
        // The first mention's id goes into the bundle used by both the dismiss and content
        // intents.
        recentMentions.firstOrNull()?.let { info.putLong(NotificationAction.MENTION, it.id) }
        val dismissIntent = NotificationAction.dismissIntent(context, id, account, info)

        val notification = Notification.Builder(context)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notification.setSubText("@" + account.screenName)
        }

        notification
            .setDeleteIntent(dismissIntent)
            .setAutoCancel(true)
            .setColor(accentColor)
            .setShowWhen(true)
            .setOnlyAlertOnce(true)

        notification.extras.putLong(EXTRA_ACCOUNT_ID, account.id)

        // The content intent is set before handing the builder to notifyMentions or notifyMention;
        // several mentions open the mentions list and one opens that tweet.
        val built = if (recentMentions.size > 1) {
            // Large notification
            val contentIntent = NotificationAction.showIntent(context, NotificationAction.ACTION_SHOW_MENTIONS, id, account, info)
            notification
                .setContentIntent(contentIntent)
            notifyMentions(account, recentMentions, notification)
        } else {
            // Smaller notification
            info.putParcelable(NotificationAction.TWEET, recentMentions[0])
            // The tweet was put in the bundle just above, so the show intent for a single mention
            // carries it.
            val contentIntent =
                NotificationAction.showIntent(
                    context,
                    NotificationAction.ACTION_SHOW_TWEET,
                    id,
                    account,
                    info
                )
            notification.setContentIntent(contentIntent)
            // The id is passed so that the reply intent built in notifyMention carries the same id
            // this notification is posted under.
            notifyMention(account, recentMentions[0], id, notification)
        }

        sendNotification(account, id, built)
    }

    private fun sendNotification(
        account: Account,
        id: Int,
        builder: Notification.Builder
    ) {
        // map calls every listener, even after one returns true, and each call builds a new
        // Notification. This happens before setExtras and the channel id are applied, so listeners
        // see neither.
        val metNotification = listeners.map { it.invoke(builder.build()) }
        if (!metNotification.any { it }) {
            setExtras(account, builder)
            // From O on, the channel id must be the account id string, matching the channel
            // created in setupChannels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(account.id.toString())
            }
            // Posting again with the same id replaces the account's earlier notification of that
            // kind instead of adding another.
            nm.notify(id, builder.build())
        }
    }

    /**
     * Applies the account's alert preferences to each notification; from O on, vibration and
     * lights are governed by the channel set up in setupChannels.
     */
    private fun setExtras(account: Account, builder: Notification.Builder) {
        val preferences = settings.notifications(account)
        if (preferences.vibrate) {
            // Pattern values are milliseconds: wait 200, then vibrate 200.
            builder.setVibrate(longArrayOf(200, 200))
        }
        // Before O the ringtone is set on each notification. From O on the channel carries the
        // sound, so the ringtone here only covers older releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            preferences.ringtone?.let { builder.setSound(Uri.parse(it)) }
        }
        if (preferences.light) {
            // ARGB amber light, on for 1000 ms and off for 2000 ms.
            builder.setLights(0xFFFFAA00.toInt(), 1000, 2000)
        }
    }

    /**
     * Does nothing before O. Otherwise it creates the low-importance compose channel and one
     * channel for each stored account; if getImmediate returns null, no account channels are
     * created.
     */
    private fun setupAppChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val name = context.getString(R.string.composing_notifications)
        val channel = NotificationChannel(
            "compose_notifications",
            name,
            NotificationManager.IMPORTANCE_LOW
        )
        nm.createNotificationChannel(channel)

        database.accountStore.getImmediate()?.let { accounts ->
            for (account in accounts) {
                setupChannels(account)
            }
        }
    }

    /**
     * Channel id is the account id string, the same value sendNotification uses. Once a channel
     * exists, the system keeps its sound, vibration and lights, so calling this again with changed
     * preferences has no effect on them unless the channel is deleted first with clearChannels.
     */
    fun setupChannels(account: Account) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val name = "@${account.screenName}"
        val channel = NotificationChannel(
            account.id.toString(),
            name,
            NotificationManager.IMPORTANCE_DEFAULT
        )

        val preferences = settings.notifications(account)
        if (preferences.vibrate) {
            channel.enableVibration(true)
            // Same 200 ms wait, 200 ms vibrate pattern as setExtras, so alerts match before and
            // after O.
            channel.vibrationPattern = longArrayOf(200, 200)
        }
        preferences.ringtone?.let {
            // Notification usage tells the system the ringtone is a notification sound.
            val builder = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            channel.setSound(Uri.parse(it), builder.build())
        }
        if (preferences.light) {
            channel.enableLights(true)
            // Same amber as setExtras uses for lights before O.
            channel.lightColor = 0xFFFFAA00.toInt()
        }

        nm.createNotificationChannel(channel)
    }

    /**
     * Deletes the account's channel by the same id string setupChannels uses; it does nothing
     * before O.
     */
    fun clearChannels(account: Account) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        nm.deleteNotificationChannel(account.id.toString())
    }

    /**
     * The column helper returns null when there is nothing to show; otherwise the builder goes
     * through the same listener and channel path as the other kinds.
     */
    fun newColumnTweets(account: Account, column: Column) {
        val id = notificationId(COLUMN_ID, account, column)
        val notification = columnNotifications.newColumnTweets(id, account, column, accentColor)
        if (notification != null) sendNotification(account, id, notification)
    }

    fun newFavoriteTweets(account: Account) {
        val id = notificationId(FAVORITES_ID, account)
        // Favorite tweets use the positive per-account formula, with FAVORITES_ID as base; null
        // means nothing is posted.
        val notification = favoriteNotifications.newTweets(id, account, accentColor)
        if (notification != null) sendNotification(account, id, notification)
    }
}
