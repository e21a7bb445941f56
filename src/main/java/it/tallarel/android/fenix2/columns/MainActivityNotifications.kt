/*
 * Keeps the current account's system notifications in step with the column on screen.
 * clearNotifications dismisses a column's notifications and, for the four special column types,
 * stores the newest stored item ID as the last notified one in the account's sync status.
 * onNotification decides whether an incoming notification belongs to this account and to the
 * column the pager is showing. Both use database stores and a sync status looked up once at
 * construction, so an instance serves a single account.
 */
package it.tallarel.android.fenix2.columns

import android.app.Notification
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.columns.pager.ColumnPagerView
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.notifications.Notifications
import it.tallarel.android.fenix2.data.store.Activities
import it.tallarel.android.fenix2.data.store.DirectMessages
import it.tallarel.android.fenix2.data.store.FavoriteUsers
import it.tallarel.android.fenix2.data.store.Mentions
import it.tallarel.android.fenix2.settings.SyncStatus

/**
 * I manage the notifications system.
 */
class MainActivityNotifications(
        private val context: MainActivity,
        private val currentAccount: Account,
        private val columnPager: ColumnPagerView
) {

  private val mentions = FenixApp.database.mentions
  private val activities = FenixApp.database.activities
  private val messages = FenixApp.database.directMessages
  private val favoriteUsers = FenixApp.database.favoriteUsers
  /**
   * Fetched once for currentAccount, so every marker written in clearNotifications goes to that
   * account's status object.
   */
  private val syncStatus = FenixApp.syncStatus.status(currentAccount)

  /**
   * Clear relevant notifications for specified [column].
   *
   * The ID of the newest item stored for the column is saved as the last notified one,
   * or -1 when there is none.
   */
  fun clearNotifications(column: Column) {
    when (column.type) {
      Column.Type.MENTIONS -> {
        clearMentions()
        syncStatus.lastNotifiedMention = mentions.getNewestTweetId(currentAccount.id) ?: -1L
      }
      // Mentions are reset here as well as interactions, matching onNotification, where a MENTIONS
      // notification also counts for the activity column.
      Column.Type.ACTIVITY -> {
        clearMentions()
        syncStatus.lastNotifiedMention = mentions.getNewestTweetId(currentAccount.id) ?: -1L
        clearInteractions()
        syncStatus.lastNotifiedActivity = activities.getMostRecent(currentAccount.id)?.id ?: -1L
      }
      Column.Type.MESSAGES -> {
        clearMessages()
        syncStatus.lastNotifiedMessage = messages.getMostRecent(currentAccount.id)?.id ?: -1L
      }
      Column.Type.FAVORITE_USERS -> {
        clearFavorites()
        syncStatus.lastNotifiedFavorite = favoriteUsers.getNewestTweetId(currentAccount.id) ?: -1L
      }
      else -> {
        // Other column types have no last-notified marker, so only that column's own notifications
        // are dismissed.
        Notifications.clearColumnNotifications(context, currentAccount, column)
      }
    }
  }

  /**
   * Returns true only when the notification carries this account's ID and its type maps to the
   * shown column; for example, a MENTIONS notification while the ACTIVITY column is shown gives
   * true. It returns false when no column is shown, the account differs or the type extra is
   * absent, and valueOf throws IllegalArgumentException for an unknown type name.
   */
  fun onNotification(notification: Notification): Boolean {
    val column = columnPager.currentColumn() ?: return false

    // Bundle.getLong yields 0 when the extra is absent, so such a notification matches only an
    // account whose ID is 0.
    if (notification.extras.getLong("it.tallarel.android.fenix2.account_id") != currentAccount.id) {
      return false
    }

    return when (Notifications.Type.valueOf(notification.extras.getString("it.tallarel.android.fenix2.type") ?: return false)) {
      Notifications.Type.MESSAGE -> column.type == Column.Type.MESSAGES
      Notifications.Type.INTERACTIONS -> column.type == Column.Type.ACTIVITY
      Notifications.Type.MENTIONS -> column.type == Column.Type.ACTIVITY || column.type == Column.Type.MENTIONS
      Notifications.Type.FAVORITES -> column.type == Column.Type.FAVORITE_USERS
      Notifications.Type.COLUMN -> {
        // A missing column ID defaults to -1, which matches no column unless one has ID -1.
        val columnId = notification.extras.getLong("it.tallarel.android.fenix2.column_id", -1)
        column.id == columnId
      }
    }
  }

  /**
   * These helpers only dismiss notifications; the sync-status markers are written by
   * clearNotifications after each call.
   */
  private fun clearMentions() {
    Notifications.clearMentions(context, currentAccount)
  }

  private fun clearInteractions() {
    Notifications.clearInteractions(context, currentAccount)
  }

  private fun clearMessages() {
    Notifications.clearMessages(context, currentAccount)
  }

  private fun clearFavorites() {
    Notifications.clearFavorites(context, currentAccount)
  }
}
