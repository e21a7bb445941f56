/*
 * Handles taps and dismissals of the app's notifications as a broadcast receiver. Its static
 * helpers build broadcast PendingIntents that always target this receiver, carry the account and
 * any caller extras, and differ only in action. onReceive first copies any last-notified ids found
 * in the extras into the account's sync status. It then either starts MainActivity for list
 * actions, or opens a conversation or a single tweet.
 */
package it.tallarel.android.fenix2.notifications

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.columns.MainActivity
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User

class NotificationAction : BroadcastReceiver() {

    companion object {

        /**
         * Extra key for the Account parcelable. An intent without it is ignored entirely in
         * onReceive.
         */
        val ACCOUNT = "account"

        val ACTION_DISMISS = "action_dismiss"
        val ACTION_SHOW_INTERACTIONS = "action_show_interactions"
        val ACTION_SHOW_MENTIONS = "action_show_mentions"
        val ACTION_SHOW_MESSAGES = "action_show_messages"
        val ACTION_SHOW_COLUMN = "action_show_column"
        val ACTION_SHOW_FAVORITES = "action_show_favorites"
        val ACTION_SHOW_CONVERSATION = "action_show_conversation"
        val ACTION_SHOW_TWEET = "action_show_tweet"

        /**
         * Keys whose presence in an intent makes onReceive update the matching last-notified id.
         */
        val ACTIVITY = "activity"
        val MENTION = "mention"
        val MESSAGE = "message"
        val COLUMN_ID = "column_id"
        val COLUMN_TWEET = "column_tweet"
        val FAVORITES = "favorites"

        val USER_CONVERSATION = "user_conversation"
        val TWEET = "tweet"

        /**
         * Builds the delete intent. Its action triggers no navigation, so dismissing only records
         * the ids in extras.
         */
        fun dismissIntent(context: Context, requestId: Int, account: Account,
                          extras: Bundle? = null): PendingIntent {
            val dismiss = Intent(context, NotificationAction::class.java)
            dismiss.action = ACTION_DISMISS
            dismiss.putExtra(ACCOUNT, account)
            if (extras != null) {
                dismiss.putExtras(extras)
            }
            return PendingIntent.getBroadcast(context, requestId, dismiss,
                    PendingIntent.FLAG_UPDATE_CURRENT)
        }

        /**
         * Goes through this receiver rather than straight to the activity, so the sync status is
         * updated before navigation.
         */
        fun showIntent(context: Context, action: String, requestId: Int, account: Account,
                       extras: Bundle? = null): PendingIntent {
            val show = Intent(context, NotificationAction::class.java)
            show.action = action
            show.putExtra(ACCOUNT, account)
            if (extras != null) {
                show.putExtras(extras)
            }
            return PendingIntent.getBroadcast(context, requestId, show,
                    PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) {
            return
        }

        val account = intent.getParcelableExtra<Account>(ACCOUNT)
        if (account != null) {
            val syncStatus = FenixApp.syncStatus.status(account)

            if (intent.hasExtra(MENTION)) {
                // getLongExtra returns -1 here only if the key holds a non-long value, because
                // presence was already checked.
                syncStatus.lastNotifiedMention = intent.getLongExtra(MENTION, -1)
            }
            if (intent.hasExtra(ACTIVITY)) {
                syncStatus.lastNotifiedActivity = intent.getLongExtra(ACTIVITY, -1)
            }
            if (intent.hasExtra(MESSAGE)) {
                syncStatus.lastNotifiedMessage = intent.getLongExtra(MESSAGE, -1)
            }
            if (intent.hasExtra(FAVORITES)) {
                syncStatus.lastNotifiedFavorite = intent.getLongExtra(FAVORITES, -1)
            }
            if (intent.hasExtra(COLUMN_ID)) {
                val columnId = intent.getLongExtra(COLUMN_ID, -1)
                // A missing or non-positive column id skips the update. The tweet id falls back to
                // -1 if COLUMN_TWEET is absent.
                if (columnId > 0) {
                    syncStatus.lastColumnNotification(columnId,
                            intent.getLongExtra(COLUMN_TWEET, -1))
                }
            }

            val action = intent.action
            if (action == ACTION_SHOW_COLUMN || action == ACTION_SHOW_FAVORITES ||
                    action == ACTION_SHOW_INTERACTIONS || action == ACTION_SHOW_MENTIONS ||
                    action == ACTION_SHOW_MESSAGES) {
                val mainIntent = Intent(context, MainActivity::class.java)
                mainIntent.action = intent.action
                mainIntent.putExtra(MainActivity.SWITCH_ACCOUNT, account)
                // NEW_TASK is needed to start an activity from a receiver context. CLEAR_TASK
                // drops the existing task so MainActivity starts fresh with the requested account.
                mainIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                if (intent.action == ACTION_SHOW_COLUMN) {
                    mainIntent.putExtra(MainActivity.COLUMN_ID, intent.getLongExtra(NotificationAction.COLUMN_ID, -1))
                }
                context.startActivity(mainIntent)
            } else {
                // Conversation and tweet actions need their own parcelable extra and do nothing
                // without it.
                if (action == ACTION_SHOW_CONVERSATION) {
                    val conversationUser = intent.getParcelableExtra<User>(USER_CONVERSATION)
                    if (conversationUser != null) {
                        val conversationAccount = intent.getParcelableExtra<Account>(ACCOUNT)
                        MainActivity.showConversation(context, conversationAccount!!, conversationUser)
                    }
                } else if (action == ACTION_SHOW_TWEET) {
                    val tweet = intent.getParcelableExtra<Tweet>(TWEET)
                    if (tweet != null) {
                        MainActivity.showTweet(context, account, tweet)
                    }
                }
            }
        }
    }
}
