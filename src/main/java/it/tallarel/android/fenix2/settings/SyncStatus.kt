/*
 * Stores sync timestamps and last-notified ids in the private "fenix2" preferences file. App-wide
 * dates are properties of SyncStatus itself. status() wraps the same preferences object together
 * with one account in a Status. Its per-account values and per-column keys all read and write that
 * one file.
 */
package it.tallarel.android.fenix2.settings

import android.content.Context
import android.content.SharedPreferences

import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column

class SyncStatus(context: Context) {

    private val sharedPreferences = context.getSharedPreferences("fenix2", Context.MODE_PRIVATE)

    var lastBackgroundSync by DatePreference(sharedPreferences)
    var lastBackgroundSettingsSync by DatePreference(sharedPreferences)
    var lastTrim by DatePreference(sharedPreferences)

    /**
     * Each call builds a new Status over the same preferences object, tied to the given account.
     */
    fun status(account: Account): Status = Status(sharedPreferences, account)

    class Status(private val sharedPreferences: SharedPreferences, account: Account) : AccountSettings(sharedPreferences, account) {

        var lastMentionSync by AccountDatePreference(sharedPreferences)
        var lastActivitySync by AccountDatePreference(sharedPreferences)
        var lastLikeSync by AccountDatePreference(sharedPreferences)
        var lastFavoriteTimelineSync by AccountDatePreference(sharedPreferences)

        var lastNotifiedActivity by AccountLongPreference(sharedPreferences)
        var lastNotifiedMention by AccountLongPreference(sharedPreferences)
        var lastNotifiedMessage by AccountLongPreference(sharedPreferences)
        var lastNotifiedFavorite by AccountLongPreference(sharedPreferences)

        // Returns -1 when no id was saved for this column and account. The key embeds both ids, so
        // column 5 and account 12 give "last_notified_5_12".
        fun lastColumnNotification(column: Column) = sharedPreferences.getLong(
                "last_notified_${column.id}_${account.id}", -1)

        // Writes under the same key the reader above builds. apply() updates the in-memory
        // preferences at once and saves to disk asynchronously.
        fun lastColumnNotification(columnId: Long, lastNotifiedTweetId: Long) {
            sharedPreferences.edit().putLong("last_notified_${columnId}_${account.id}",
                    lastNotifiedTweetId).apply()
        }

    }

}
