/*
 * Stores each account's bookmarked tweets in the bookmarks table through BriteDatabase, and keeps
 * any quoted tweet as a row in quoted_tweet. Writes run inside transactions and replace a row that
 * has the same key. Adding a non-empty list also refreshes the unread widgets. Reads come either
 * as an Observable that re-runs when bookmarks or users change, or as one-off cursor scans; both
 * map rows with BookmarksTable.map. Quoted rows are tied to their bookmark by parent id and the
 * column marker -1, which both the insert and the join use.
 */
package it.tallarel.android.fenix2.data.store

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.squareup.sqlbrite.BriteDatabase

import it.tallarel.android.fenix2.appwidget.updateUnreadWidgets
import it.tallarel.android.fenix2.data.db.table.BookmarksTable
import it.tallarel.android.fenix2.data.db.table.QuotedTweetTable
import it.tallarel.android.fenix2.data.model.Tweet

import rx.Observable

class Bookmarks(db: BriteDatabase, private val context: Context) : BaseStore(db) {
    private companion object {
        /**
         * The inner join on users drops any bookmark whose author row is missing. Retweeter and
         * quoted data are optional, so their columns come back NULL when absent. A quoted row
         * joins only if its parent_id equals the bookmark id and its quoted_column_id is -1, the
         * same values persistQuotedStatus writes.
         */
        const val SELECT_FOR_ACCOUNT = """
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

            FROM bookmarks t
            JOIN users AS u ON u.id = t.user_id
            LEFT JOIN users AS retweeter ON retweeter.id = t.retweet_user_id

            LEFT JOIN quoted_tweet AS q ON q.quoted_id = t.quoted_tweet_id
                AND q.parent_id = t.id
                AND q.quoted_column_id = -1

            LEFT JOIN users AS qu ON qu.id = q.quoted_user_id
            WHERE t.account_id = ?
            ORDER BY t.created_at DESC
        """

        /**
         * MAX is an aggregate, so this returns one row even when the account has no bookmarks;
         * that row's value is then SQL NULL.
         */
        const val SELECT_NEWEST_ID = """
            SELECT MAX(id)
            FROM bookmarks
            WHERE account_id = ?
        """

        const val IS_BOOKMARKED = """
            SELECT t.id
            FROM bookmarks t
            WHERE t.account_id = ? AND t.id = ?
        """
    }

    /**
     * A retweet stores its quote under originalId rather than its own id. The -1 column id marks
     * the row as belonging to bookmarks. The `!!` throws if the chosen id is null.
     */
    private fun persistQuotedStatus(status: Tweet, accountId: Long) {
        if (status.quoteTweet != null) {
            val parentId = if (status.isRetweet) status.originalId else status.id
            val values = QuotedTweetTable.values(status.quoteTweet, parentId!!, accountId, -1L)
            db.insert("quoted_tweet", values, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    fun add(accountId: Long, status: Tweet) {
        this.add(accountId, listOf(status))
    }

    fun add(accountId: Long, statuses: List<Tweet>) {
        // The whole list is written in one transaction. use closes it, and the writes commit only
        // if markSuccessful ran, so an exception partway through rolls back every insert.
        db.newTransaction().use {
            statuses.forEach {
                val values = BookmarksTable.values(it, accountId)
                db.insert("bookmarks", values, SQLiteDatabase.CONFLICT_REPLACE)
                persistQuotedStatus(it, accountId)
            }
            it.markSuccessful()
        }

        // An empty list leaves the widgets untouched.
        if (statuses.isNotEmpty())
            updateUnreadWidgets(context)

    }

    fun get(accountId: Long): Observable<List<Tweet>> {
        // Only changes to bookmarks or users re-trigger this query; writes to quoted_tweet alone
        // do not cause a new emission.
        return db.createQuery(listOf("bookmarks", "users"), SELECT_FOR_ACCOUNT, accountId.toString())
                .mapToList<Tweet> { BookmarksTable.map(it) }
    }

    fun getImmediate(accountId: Long): List<Tweet> {
        val statuses = ArrayList<Tweet>()
        val cursor = db.query(SELECT_FOR_ACCOUNT, accountId.toString())
        while (cursor.moveToNext()) {
            statuses.add(BookmarksTable.map(cursor))
        }
        cursor.close()
        return statuses
    }

    fun getNewestTweetId(accountId: Long): Long? {
        val cursor = db.query(SELECT_NEWEST_ID, accountId.toString())
        val newestId = if (cursor.moveToFirst()) cursor.getLong(0) else null
        cursor.close()
        return newestId
    }

    fun isBookmarked(accountId: Long, tweetId: Long): Boolean {
        val cursor = db.query(IS_BOOKMARKED, accountId.toString(), tweetId.toString())
        // This is true when at least one row matches the account and id.
        val bookmarked = cursor.moveToFirst()
        cursor.close()
        return bookmarked
    }

    /**
     * This deletes every bookmark of the account; quoted_tweet rows are left in place.
     */
    fun remove(accountId: Long) {
        db.newTransaction().use {
            db.delete("bookmarks", "account_id = ?", "$accountId")
            it.markSuccessful()
        }
    }

    fun remove(accountId: Long, tweetId: Long) {
        db.newTransaction().use {
            db.delete("bookmarks", "account_id = ? AND id = ?", "$accountId", "$tweetId")
            it.markSuccessful()
        }
    }
}
