/*
 * Stores the mentions of each account in the mentions table. Their quoted tweets go in
 * quoted_tweet under the mention's id and account. Reads go through SELECT, either as streams that
 * follow the mentions and users tables or as one-off queries. Storing mentions refreshes the
 * unread widgets. trim caps an account's mentions at its newest count.
 */
package it.tallarel.android.fenix2.data.store

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.squareup.sqlbrite.BriteDatabase

import it.tallarel.android.fenix2.appwidget.updateUnreadWidgets
import it.tallarel.android.fenix2.data.db.table.MentionTable
import it.tallarel.android.fenix2.data.db.table.QuotedTweetTable
import it.tallarel.android.fenix2.data.model.Tweet

import it.tallarel.android.fenix2.util.first
import it.tallarel.android.fenix2.util.map

import rx.Observable

import twitter4j.Status

/**
 * Mentions of each account, read back with their author, retweeter and quoted tweet. Quoted rows
 * of mentions are stored with quoted_column_id -1, like those of bookmarks.
 */
class Mentions(db: BriteDatabase, private val context: Context) : BaseStore(db) {

    private companion object {
        /**
         * The retweeter and quoted-tweet joins are LEFT joins, so a mention without them keeps
         * NULL in those columns. The query ends in the account filter so the constants below can
         * append to it.
         */
        const val SELECT = """
            SELECT

                t.*,

                u.name AS user_name,
                u.screen_name AS user_screen_name,
                u.profile_image_url AS user_profile_image_url,
                u.description AS user_description,
                u.background_image_url AS user_background_image_url,
                u.is_verified AS user_is_verified,

                retweeter.name AS retweeter_name,
                retweeter.screen_name AS retweeter_screen_name,
                retweeter.profile_image_url AS retweeter_profile_image_url,
                retweeter.description AS retweeter_description,
                retweeter.background_image_url AS retweeter_background_image_url,
                retweeter.is_verified AS retweeter_is_verified,

                q.*,
                qu.name AS quoted_user_name,
                qu.screen_name AS quoted_user_screen_name,
                qu.profile_image_url AS quoted_user_profile_image_url,
                qu.description AS quoted_user_description,
                qu.background_image_url AS quoted_user_background_image_url,
                qu.is_verified AS quoted_user_is_verified

            FROM mentions t
            JOIN users AS u ON u.id = t.user_id
            LEFT JOIN users AS retweeter ON retweeter.id = t.retweet_user_id
            LEFT JOIN quoted_tweet AS q ON q.quoted_id = t.quoted_tweet_id
                AND q.parent_id = t.id
                AND q.quoted_account_id = t.account_id
                AND q.quoted_column_id = -1
            LEFT JOIN users AS qu ON qu.id = q.quoted_user_id
            WHERE t.account_id = ?
        """

        /**
         * Newest first, by tweet id.
         */
        const val SELECT_FOR_ACCOUNT = "$SELECT ORDER BY t.id DESC"

        /**
         * Returns only mentions with an id above fromId, at most 10, newest first.
         */
        const val SELECT_RECENT = "$SELECT AND t.id > ? ORDER BY t.id DESC LIMIT 10"

        const val SELECT_MOST_RECENT = "$SELECT ORDER BY t.id DESC LIMIT 1"

        /**
         * Gives NULL when the account has no mentions.
         */
        const val SELECT_NEWEST_ID = "SELECT MAX(id) FROM mentions WHERE account_id = ?"

        // Keeps the newest `count` mentions of the account, as TweetsStore's TRIM_COLUMN does for
        // a column.
        const val TRIM = """
            DELETE FROM mentions
            WHERE account_id = ? AND id <
            (
                SELECT MIN(id) FROM (
                    SELECT id FROM mentions
                    WHERE account_id = ?
                    ORDER BY id DESC LIMIT ?
                )
            )
        """
    }

    fun add(accountId: Long, status: Status) = add(accountId, listOf(status))

    /**
     * The inserts run in one transaction. The widgets are updated only after it ends, and only
     * when something was passed in. CONFLICT_REPLACE replaces a stored mention with the freshly
     * built values.
     */
    fun add(accountId: Long, statuses: List<Status>) {
        db.newTransaction().use { transaction ->
            for (status in statuses) {
                db.insert(MentionTable.TABLE_NAME, MentionTable.values(status, accountId), SQLiteDatabase.CONFLICT_REPLACE)
                // For a retweet, the quote is taken from the retweeted status but keyed by the
                // outer status id.
                val content = if (status.isRetweet) status.retweetedStatus else status
                content.quotedStatus?.let {
                    db.insert(QuotedTweetTable.TABLE_NAME, QuotedTweetTable.values(it, status.id, accountId, -1L),
                            SQLiteDatabase.CONFLICT_IGNORE)
                }
            }
            transaction.markSuccessful()
        }
        if (statuses.isNotEmpty())
            updateUnreadWidgets(context)
    }

    /**
     * The list emits again when mentions or users change.
     */
    fun get(accountId: Long): Observable<List<Tweet>> =
            db.createQuery(listOf(MentionTable.TABLE_NAME, "users"), SELECT_FOR_ACCOUNT, accountId.toString())
                    .mapToList { MentionTable.map(it) }

    fun getImmediate(accountId: Long): List<Tweet> = db.query(SELECT_FOR_ACCOUNT, accountId.toString()).map { MentionTable.map(it) }

    fun getRecent(accountId: Long, fromId: Long): List<Tweet> =
            db.query(SELECT_RECENT, accountId.toString(), fromId.toString()).map { MentionTable.map(it) }

    fun getMostRecent(accountId: Long): Tweet? =
            db.query(SELECT_MOST_RECENT, accountId.toString()).first { MentionTable.map(it) }

    /**
     * Gives null when the account has no mentions.
     */
    fun getNewestTweetId(accountId: Long): Long? =
            db.query(SELECT_NEWEST_ID, accountId.toString()).first { if (it.isNull(0)) null else it.getLong(0) }

    /**
     * Deletes by tweet id alone, across all accounts, in one transaction.
     */
    fun filter(ids: List<Long>) {
        db.newTransaction().use { transaction ->
            ids.forEach { db.delete(MentionTable.TABLE_NAME, "id = ?", it.toString()) }
            transaction.markSuccessful()
        }
    }

    /**
     * Deletes the tweet from every account's mentions.
     */
    fun deleteTweet(tweetId: Long) {
        db.delete(MentionTable.TABLE_NAME, "id = ?", tweetId.toString())
    }

    /**
     * Sets the flag to the given value; it does not flip it. Only this account's row is updated.
     */
    fun toggleLiked(tweetId: Long, accountId: Long, liked: Boolean) {
        val values = ContentValues()
        values.put("is_liked", liked)
        db.update(MentionTable.TABLE_NAME, values, "account_id = ? AND id = ?", accountId.toString(), tweetId.toString())
    }

    fun toggleRetweeted(tweetId: Long, accountId: Long, retweeted: Boolean) {
        val values = ContentValues()
        values.put("is_retweeted_by_me", retweeted)
        db.update(MentionTable.TABLE_NAME, values, "account_id = ? AND id = ?", accountId.toString(), tweetId.toString())
    }

    /**
     * For example, with count 3 and ids 10, 8, 7 and 5, only 5 is deleted. With count 0 the inner
     * MIN is NULL and nothing is deleted. executeAndTrigger notifies observers of the mentions
     * table.
     */
    fun trim(accountId: Long, count: Int) {
        db.executeAndTrigger(MentionTable.TABLE_NAME, TRIM, accountId.toString(), accountId.toString(), count.toString())
    }

    fun remove(accountId: Long) {
        db.delete(MentionTable.TABLE_NAME, "account_id = ?", accountId.toString())
    }

    /**
     * Counts the mentions of all accounts.
     */
    fun totalCount(): Int = db.query("SELECT COUNT(*) FROM mentions").first { it.getInt(0) } ?: 0

}
