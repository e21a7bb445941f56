/*
 * Stores Twitter4J statuses in the tweets and quoted_tweet tables through a BriteDatabase and
 * reads them back as Tweet objects for a column and account. Reads come either as a live
 * Observable that re-runs when tweets or users are triggered, or as one-shot lists. Each one is
 * built on BASE_SELECT and mapped by TweetTable.map. Writes that touch both tables run in one
 * transaction, and most of them then refresh the column widgets and sometimes the unread widgets.
 * Paging, trimming and unread logic treat a larger tweet id as newer and compare ids, never
 * timestamps.
 */
package it.tallarel.android.fenix2.data.store

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.squareup.sqlbrite.BriteDatabase
import it.tallarel.android.fenix2.appwidget.updateColumnWidgets
import it.tallarel.android.fenix2.appwidget.updateUnreadWidgets
import it.tallarel.android.fenix2.data.db.table.QuotedTweetTable
import it.tallarel.android.fenix2.data.db.table.TweetTable
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.Tweet
import rx.Observable
import twitter4j.Status

/**
 * The context is used only to refresh the app widgets after writes.
 */
class TweetsStore (db: BriteDatabase, private val context: Context): BaseStore(db) {

    /**
     * The row is keyed by the outer status id, so the quoted tweet of a retweet is attached to the
     * retweet's own row, which is what BASE_SELECT's q.parent_id = t.id join expects.
     */
    private fun persistQuotedStatus(status: Status, accountId: Long, columnId: Long) {
        // A retweet carries its quote on the retweeted status, not on the retweet wrapper, so the
        // lookup goes one level deeper for retweets.
        val quotedStatus: Status? = if (status.isRetweet) {
            status.retweetedStatus.quotedStatus
        } else {
            status.quotedStatus
        }
        if (quotedStatus != null) {
            val values = QuotedTweetTable.values(quotedStatus, status.id, accountId, columnId)
            // If the insert conflicts with an existing row, the existing row is kept and no error
            // is raised, so re-adding a status never overwrites it.
            db.insert("quoted_tweet", values, SQLiteDatabase.CONFLICT_IGNORE)
        }
    }

    /**
     * All statuses and their quotes go into one transaction, so a batch commits together or not at
     * all. An empty list still opens and closes a transaction, but it skips the widget refresh.
     */
    fun add(columnId: Long, accountId: Long, statuses: List<Status>) {
        db.newTransaction().use { transaction ->
            for (status in statuses) {
                val values = TweetTable.values(status, accountId, columnId)
                db.insert("tweets", values, SQLiteDatabase.CONFLICT_IGNORE)
                persistQuotedStatus(status, accountId, columnId)
            }
            transaction.markSuccessful()
            if(!statuses.isEmpty()) {
                updateColumnWidgets(context)
                updateUnreadWidgets(context)
            }
        }
    }

    /**
     * Single-status version of the batch add. It always refreshes both widget kinds.
     */
    fun add(columnId: Long, accountId: Long, status: Status) {
        db.newTransaction().use { transaction ->
            val values = TweetTable.values(status, accountId, columnId)
            db.insert("tweets", values, SQLiteDatabase.CONFLICT_IGNORE)
            persistQuotedStatus(status, accountId, columnId)
            transaction.markSuccessful()
            updateColumnWidgets(context)
            updateUnreadWidgets(context)
        }
    }

    /**
     * With no saved position, this falls back to the oldest stored id. Otherwise it returns the id
     * of a stored tweet at or above the saved one, or null when the column holds no such tweet.
     */
    fun adjustLastRead(columnId: Long, accountId: Long, currentLastReadId: Long?): Long? {
        if (currentLastReadId == null) {
            return getOldestTweetId(columnId, accountId)
        } else {
            val cursor = db.query(ADJUST_LAST_READ, columnId.toString(), accountId.toString(), currentLastReadId.toString())
            val oldestTweetId: Long? = if (cursor.moveToFirst()) cursor.getLong(0) else null
            cursor.close()
            return oldestTweetId
        }
    }

    fun clearColumn(column: Column) {
        // Only tweets rows are removed here. Orphaned quoted_tweet rows remain until trimQuoted
        // runs.
        db.delete("tweets", "column_id = ?", column.id.toString())
    }

    /**
     * This matches on the id of the original tweet, so it reports whether any retweet of that
     * tweet is already in the column.
     */
    fun columnHasRetweet(column: Column, retweetedStatusId: Long): Boolean {
        val cursor = db.query("SELECT id FROM tweets WHERE column_id = ? AND retweet_original_id = ?",
                column.id.toString(), retweetedStatusId.toString())
        val has = cursor.moveToFirst()
        cursor.close()
        return has
    }

    /**
     * The delete is not limited to a column or account, so every stored copy of the tweet goes.
     * Quote rows where it is the quoted tweet go too.
     */
    fun deleteTweet(tweetId: Long) {
        db.newTransaction().use { transaction ->
            db.delete("tweets", "id = ?", tweetId.toString())
            db.delete("quoted_tweet", "quoted_id = ?", tweetId.toString())
            transaction.markSuccessful()
            updateColumnWidgets(context)
        }
    }

    /**
     * Order matters. DELETE_PARENT_OF_QUOTED finds parents through quoted_tweet, so it must run
     * before that user's quote rows are deleted, or no parents would match. executeAndTrigger is
     * used so observers of tweets are told about the raw delete.
     */
    fun deleteUserTweets(accountId: Long, userId: Long) {
        db.newTransaction().use { transaction ->
            db.delete("tweets", "user_id = ? AND account_id = ?", userId.toString(), accountId.toString())
            db.executeAndTrigger("tweets",
                    DELETE_PARENT_OF_QUOTED,
                    accountId.toString(), accountId.toString(), userId.toString())
            db.delete("quoted_tweet",
                    "quoted_user_id = ? AND quoted_account_id = ?", userId.toString(), accountId.toString())
            transaction.markSuccessful()
            updateColumnWidgets(context)
        }
    }

    /**
     * Column-scoped removal that also drops retweets made by the user. Quote rows are left
     * untouched.
     */
    fun deleteUserTweets(accountId: Long, userId: Long, columnId: Long) {
        db.newTransaction().use { transaction ->
            db.delete("tweets", "account_id = ? AND column_id = ? AND (user_id = ? OR retweet_user_id = ?)",
                    accountId.toString(), columnId.toString(), userId.toString(), userId.toString())
            transaction.markSuccessful()
            updateColumnWidgets(context)
        }
    }

    /**
     * Null or empty input does nothing, which avoids building "id IN ()". The ids are Longs, so
     * the interpolated list holds only numbers. For example, [3, 7] gives "id IN (3,7)".
     */
    fun filter(matches: List<Long>?) {
        if(matches != null && matches.isNotEmpty()) {
            val ids = "(${matches.joinToString(",")})"
            db.delete("tweets", "id IN $ids")
        }
    }

    /**
     * Replies are found across every column and account, so a reply stored in two columns comes
     * back twice.
     */
    fun findReplies(tweet: Tweet): List<Tweet> {
        val cursor = db.query(SELECT_REPLIES, tweet.id.toString())
        val result = mutableListOf<Tweet>()
        while(cursor.moveToNext()) {
            val reply = TweetTable.map(cursor)
            result.add(reply)
        }
        cursor.close()
        return result
    }

    /**
     * The query re-runs whenever tweets or users is triggered. A change only to quoted_tweet does
     * not re-emit on its own.
     */
    fun get(column: Column): Observable<List<Tweet>> =
            db.createQuery(listOf("tweets", "users"),
                    SELECT_FOR_COLUMN,
                    column.id.toString(), column.accountId.toString()).mapToList { TweetTable.map(it) }

    fun getImmediate(column: Column): List<Tweet> {
        val cursor = db.query(SELECT_FOR_COLUMN, column.id.toString(), column.accountId.toString())
        val result = mutableListOf<Tweet>()
        while(cursor.moveToNext()) {
            val tweet = TweetTable.map(cursor)
            result.add(tweet)
        }
        cursor.close()
        return result
    }

    /**
     * A null bound becomes -1, so every tweet in the column is returned. Rows come oldest first
     * with no limit.
     */
    fun getNewer(column: Column, newerThanId: Long?): List<Tweet> {
        val cursor = db.query(SELECT_FOR_COLUMN_WITH_RECENT_LIMIT,
                column.id.toString(), column.accountId.toString(), (newerThanId ?: -1).toString())
        val result = mutableListOf<Tweet>()
        while(cursor.moveToNext()) {
            val newTweet = TweetTable.map(cursor)
            result.add(newTweet)
        }
        cursor.close()
        return result
    }

    fun getNewestTweetId(column: Column): Long? {
        val cursor = db.query(SELECT_NEWEST_ID, column.id.toString(), column.accountId.toString())
        val newestTweetId: Long? = if (cursor.moveToFirst()) cursor.getLong(0) else null
        cursor.close()
        return newestTweetId
    }

    /**
     * Public entry point. The private overload also serves adjustLastRead, which only has raw ids.
     */
    fun getOldestTweetId(column: Column): Long? = getOldestTweetId(column.id, column.accountId)

    private fun getOldestTweetId(columnId: Long, accountId: Long): Long? {
        val cursor = db.query(SELECT_OLDEST_ID, columnId.toString(), accountId.toString())
        val oldestTweetId: Long? = if (cursor.moveToFirst()) cursor.getLong(0) else null
        cursor.close()
        return oldestTweetId
    }

    /**
     * The default -1 sets no lower bound. At most 10 tweets come back, newest first.
     */
    fun getRecentTweets(column: Column, limitTweetId: Long = -1): List<Tweet> {
        val cursor = db.query(SELECT_MOST_RECENT_TWEETS, column.id.toString(), column.accountId.toString(), limitTweetId.toString())
        val result = mutableListOf<Tweet>()
        while(cursor.moveToNext()) {
            val tweet = TweetTable.map(cursor)
            result.add(tweet)
        }
        cursor.close()
        return result
    }

    fun getUnreadCount(columnId: Long, accountId: Long, lastReadId: Long?): Int {
        // A missing or non-positive position counts as nothing unread, with no query. Example: ids
        // 10, 20 and 30 with lastReadId 20 gives 1.
        if (lastReadId != null && lastReadId > 0) {
            val cursor = db.query(SELECT_UNREAD_COUNT, columnId.toString(), accountId.toString(), lastReadId.toString())
            val unreadCount: Int? = if (cursor.moveToFirst()) cursor.getInt(0) else null
            cursor.close()
            return unreadCount ?: 0
        }
        return 0
    }

    fun quotedTotalCount(): Int {
        val cursor = db.readableDatabase.rawQuery("SELECT COUNT(*) FROM quoted_tweet", null)
        val count: Int? = if (cursor.moveToFirst()) cursor.getInt(0) else null
        cursor.close()
        return count ?: 0
    }

    /**
     * Clears every column of the account in one transaction. No widget refresh follows.
     */
    fun removeAccountTweets(accountId: Long) {
        db.newTransaction().use { transaction ->
            db.delete("tweets", "account_id = ?", accountId.toString())
            db.delete("quoted_tweet", "quoted_account_id = ?", accountId.toString())
            transaction.markSuccessful()
        }
    }

    fun removeUnlikedTweet(unlikedTweet: Tweet) {
        // Only the LIKES-type columns lose the tweet, so copies in other columns stay. The column
        // type is matched by its enum ordinal.
        db.executeAndTrigger("tweets",
                DELETE_UNLIKED_TWEET,
                Column.Type.LIKES.ordinal, unlikedTweet.id.toString())
    }

    /**
     * Updates every stored copy of the tweet for this account, across all of its columns.
     */
    fun toggleLiked(tweetId: Long, accountId: Long, isFavoritedByMe: Boolean, likeCount: Int) {
        val values = ContentValues()
        values.put("is_liked", isFavoritedByMe)
        values.put("like_count", likeCount)
        db.update("tweets", values, "account_id = ? AND id = ?", accountId.toString(), tweetId.toString())

    }

    fun toggleRetweeted(tweetId: Long, accountId: Long, isRetweetedByMe: Boolean, retweetCount: Int) {
        val values = ContentValues()
        values.put("is_retweeted_by_me", isRetweetedByMe)
        values.put("retweet_count", retweetCount)
        db.update("tweets", values, "account_id = ? AND id = ?", accountId.toString(), tweetId.toString())
    }

    fun totalCount(): Int {
        val cursor = db.readableDatabase.rawQuery("SELECT COUNT(*) FROM tweets", null)
        val count: Int? = if (cursor.moveToFirst()) cursor.getInt(0) else null
        cursor.close()
        return count ?: 0
    }

    // Keeps only the newest trimCount tweets of the column
    fun trim(columnId: Long, accountId: Long, trimCount: Int) {
        // Arguments fill the outer and inner WHERE in order. Example: ids 1–15 with trimCount 10
        // gives an inner set of 6–15, so MIN is 6 and ids 1–5 are deleted. A column with fewer
        // rows than trimCount loses nothing. It uses execute, which sends no trigger, so live
        // queries do not re-emit.
        db.execute(TRIM_COLUMN,
                accountId.toString(), columnId.toString(),
                accountId.toString(), columnId.toString(),
                trimCount.toString())
    }

    /**
     * Also runs without a trigger. It keeps only quote rows still referenced by some stored tweet.
     */
    fun trimQuoted() = db.execute(TRIM_QUOTED)

    private companion object {

        // The inner JOIN on users drops tweets whose author row is missing. The LEFT JOINs keep
        // tweets without a retweeter or quote. The quote join also requires the same parent and
        // column, so a quote stored for another column never attaches.
        private const val BASE_SELECT =
            "\n             SELECT\n\n                t.*,\n\n                u.name AS user_name,\n                u.screen_name AS user_screen_name,\n                u.profile_image_url AS user_profile_image_url,\n                u.description AS user_description,\n                u.background_image_url AS user_background_image_url,\n                u.is_verified AS user_is_verified,\n\n                retweeter.name AS retweeter_name,\n                retweeter.screen_name AS retweeter_screen_name,\n                retweeter.profile_image_url AS retweeter_profile_image_url,\n                retweeter.description AS retweeter_description,\n                retweeter.background_image_url AS retweeter_background_image_url,\n                retweeter.is_verified AS retweeter_is_verified,\n\n                q.*,\n                qu.name AS quoted_user_name,\n                qu.screen_name AS quoted_user_screen_name,\n                qu.profile_image_url AS quoted_user_profile_image_url,\n                qu.description AS quoted_user_description,\n                qu.background_image_url AS quoted_user_background_image_url,\n                qu.is_verified AS quoted_user_is_verified\n\n            FROM tweets t\n            JOIN users AS u ON u.id = t.user_id\n            LEFT JOIN users AS retweeter ON retweeter.id = t.retweet_user_id\n            LEFT JOIN quoted_tweet AS q ON q.quoted_id = t.quoted_tweet_id AND q.parent_id = t.id AND q.quoted_column_id = t.column_id\n            LEFT JOIN users AS qu ON qu.id = q.quoted_user_id\n            "

        const val SELECT_FOR_COLUMN =
                "\n            $BASE_SELECT\n            WHERE t.column_id = ?\n            AND t.account_id = ?\n            ORDER BY t.id DESC\n        "

        const val SELECT_REPLIES =
                "\n            $BASE_SELECT\n            WHERE t.in_reply_to_status_id = ?\n            ORDER BY t.id DESC\n        "

        // Ascending order returns newer tweets oldest first, ready to append in sequence.
        const val SELECT_FOR_COLUMN_WITH_RECENT_LIMIT =
                "\n            $BASE_SELECT\n            WHERE t.column_id = ?\n            AND t.account_id = ?\n            AND t.id > ?\n            ORDER BY t.id ASC\n        "

        const val SELECT_MOST_RECENT_TWEETS =
                "\n            $BASE_SELECT\n            WHERE t.column_id = ?\n            AND t.account_id = ?\n            AND t.id > ?\n            ORDER BY t.id DESC\n            LIMIT 10\n        "

        // The first placeholder takes a column type ordinal, the second the tweet id.
        const val DELETE_UNLIKED_TWEET = "\n" +
                "            DELETE FROM tweets\n" +
                "            WHERE column_id IN (SELECT id FROM columns WHERE type = ?) AND id = ?;\n" +
                "        "

        const val SELECT_UNREAD_COUNT = "\n" +
                "            SELECT COUNT(id)\n" +
                "            FROM tweets\n" +
                "            WHERE column_id = ?\n" +
                "            AND account_id = ?\n" +
                "            AND id > ?\n" +
                "        "

        // An id equal to the saved one matches, so a still-present last-read tweet keeps its
        // position.
        const val ADJUST_LAST_READ = "\n" +
                "         SELECT id\n" +
                "         FROM tweets\n" +
                "         WHERE column_id = ? AND account_id = ? AND id >= ?\n" +
                "         LIMIT 1\n" +
                "        "


        const val SELECT_OLDEST_ID = "\n" +
                "            SELECT MIN(id)\n" +
                "            FROM tweets\n" +
                "            WHERE column_id = ?\n" +
                "            AND account_id = ?\n" +
                "        "

        const val SELECT_NEWEST_ID = "\n" +
                "            SELECT MAX(id)\n" +
                "            FROM tweets\n" +
                "            WHERE column_id = ?\n" +
                "            AND account_id = ?\n" +
                "        "

        // If the inner select is empty, as with LIMIT 0, MIN is NULL and the id < NULL test
        // deletes nothing.
        const val TRIM_COLUMN = "\n" +
                "            DELETE FROM tweets\n" +
                "            WHERE account_id = ? AND column_id = ? AND id <\n" +
                "            (\n" +
                "                SELECT MIN(id) FROM (\n" +
                "                    SELECT id FROM tweets\n" +
                "                    WHERE account_id = ? AND column_id = ?\n" +
                "                    ORDER BY id DESC LIMIT ?\n" +
                "                )\n" +
                "            )\n" +
                "        "

        // Deletes the account's tweets that quote the given user. Parents are found through
        // quoted_tweet.parent_id.
        const val DELETE_PARENT_OF_QUOTED = "\n" +
                "            DELETE FROM tweets WHERE account_id = ? AND id IN\n" +
                "                (SELECT parent_id FROM quoted_tweet q WHERE q.quoted_account_id = ? AND q.quoted_user_id = ?)\n" +
                "        "

        // The -1 filter excludes tweets that quote nothing, so that marker never counts as a
        // referenced id.
        private const val TRIM_QUOTED = "\n" +
                "            DELETE FROM quoted_tweet\n" +
                "            WHERE quoted_id NOT IN (\n" +
                "                select quoted_tweet_id from favorites_timeline where quoted_tweet_id != -1\n" +
                "                union\n" +
                "                select quoted_tweet_id from mentions where quoted_tweet_id != -1\n" +
                "                union\n" +
                "                select quoted_tweet_id from tweets where quoted_tweet_id != -1\n" +
                "            )\n" +
                "        "

    }
}
