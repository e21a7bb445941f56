/*
 * Keeps the favourite users of each account in favorite_users, and their tweets in
 * favorites_timeline. A quoted tweet is stored in quoted_tweet under the timeline tweet's id, the
 * account and column -1. The timeline query joins it back on those same three keys. Removing a
 * user deletes that user's row and their timeline tweets together. getSinceIds and
 * getNewestTweetId report the newest stored ids.
 */
package it.tallarel.android.fenix2.data.store

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.squareup.sqlbrite.BriteDatabase

import it.tallarel.android.fenix2.data.db.table.FavoriteTimelineTable
import it.tallarel.android.fenix2.data.db.table.FavoriteUserTable
import it.tallarel.android.fenix2.data.db.table.QuotedTweetTable
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User

import it.tallarel.android.fenix2.util.first
import it.tallarel.android.fenix2.util.map

import rx.Observable

import twitter4j.Status

/**
 * The users an account follows closely, and the timeline of their tweets. A retweet in the
 * timeline belongs to the favourite user who retweeted it.
 */
class FavoriteUsers(db: BriteDatabase, context: Context) : BaseStore(db) {

    private companion object {
        /**
         * Users are ordered by screen name.
         */
        const val SELECT_USERS = "SELECT * FROM favorite_users WHERE account_id = ? ORDER BY screen_name"

        /**
         * The retweeter and quoted-tweet joins are LEFT joins, so tweets without a retweeter or a
         * quote keep NULL in those columns. The quoted row must match the parent tweet id, the
         * account and column -1, which are the values addStatuses writes.
         */
        const val SELECT_TIMELINE = """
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

            FROM favorites_timeline t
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
        const val SELECT_TIMELINE_FOR_ACCOUNT = "$SELECT_TIMELINE ORDER BY t.id DESC"

        /**
         * Returns only tweets with an id above fromId, at most 10, newest first.
         */
        const val SELECT_RECENT = "$SELECT_TIMELINE AND t.id > ? ORDER BY t.id DESC LIMIT 10"

        /**
         * For example, a retweet made by user 5 of a tweet by user 9 counts for user 5. MAX(id) is
         * the newest tweet stored for each user.
         */
        const val SELECT_SINCE_IDS = """
            SELECT CASE WHEN is_retweet = 1 THEN retweet_user_id ELSE user_id END AS favorite_user_id, MAX(id)
            FROM favorites_timeline
            WHERE account_id = ?
            GROUP BY favorite_user_id
        """

        /**
         * Gives NULL when the account has no tweets.
         */
        const val SELECT_NEWEST_ID = "SELECT MAX(id) FROM favorites_timeline WHERE account_id = ?"
    }

    /**
     * CONFLICT_REPLACE overwrites a stored user, so adding the same user again refreshes the
     * stored details.
     */
    fun add(accountId: Long, user: User) {
        db.insert(FavoriteUserTable.TABLE_NAME, FavoriteUserTable.values(accountId, user), SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Deletes both the user's own tweets that are not retweets and every retweet the user made, in
     * the same transaction as the user row.
     */
    fun remove(accountId: Long, userId: Long) {
        db.newTransaction().use { transaction ->
            db.delete(FavoriteUserTable.TABLE_NAME, "account_id = ? AND id = ?", accountId.toString(), userId.toString())
            db.delete(FavoriteTimelineTable.TABLE_NAME,
                    "account_id = ? AND ((is_retweet = 0 AND user_id = ?) OR retweet_user_id = ?)",
                    accountId.toString(), userId.toString(), userId.toString())
            transaction.markSuccessful()
        }
    }

    /**
     * The list emits again whenever favorite_users changes.
     */
    operator fun get(accountId: Long): Observable<List<User>> =
            db.createQuery(FavoriteUserTable.TABLE_NAME, SELECT_USERS, accountId.toString())
                    .mapToList { FavoriteUserTable.map(it) }

    fun getImmediate(accountId: Long): List<User> = db.query(SELECT_USERS, accountId.toString()).map { FavoriteUserTable.map(it) }

    /**
     * Returns true exactly when a row exists for this account and user. The cursor is closed
     * before returning.
     */
    fun isFavorited(accountId: Long, userId: Long): Boolean {
        val cursor = db.query("SELECT id FROM favorite_users WHERE account_id = ? AND id = ?", accountId.toString(), userId.toString())
        val favorited = cursor.moveToFirst()
        cursor.close()
        return favorited
    }

    /**
     * The newest stored tweet id of each favourite user that has any, as (user id, tweet id).
     */
    fun getSinceIds(accountId: Long): List<Pair<Long, Long>> =
            db.query(SELECT_SINCE_IDS, accountId.toString()).map { it.getLong(0) to it.getLong(1) }

    /**
     * For a retweet, the quote is taken from the retweeted status but keyed by the outer status
     * id, which is the t.id the timeline join uses. CONFLICT_IGNORE keeps the first quoted row
     * stored.
     */
    fun addStatuses(accountId: Long, statuses: List<Status>) {
        db.newTransaction().use { transaction ->
            for (status in statuses) {
                db.insert(FavoriteTimelineTable.TABLE_NAME, FavoriteTimelineTable.values(status, accountId), SQLiteDatabase.CONFLICT_REPLACE)
                val content = if (status.isRetweet) status.retweetedStatus else status
                content.quotedStatus?.let {
                    db.insert(QuotedTweetTable.TABLE_NAME, QuotedTweetTable.values(it, status.id, accountId, -1L),
                            SQLiteDatabase.CONFLICT_IGNORE)
                }
            }
            transaction.markSuccessful()
        }
    }

    /**
     * Observes favorites_timeline and users.
     */
    fun getTimeline(accountId: Long): Observable<List<Tweet>> =
            db.createQuery(listOf(FavoriteTimelineTable.TABLE_NAME, "users"), SELECT_TIMELINE_FOR_ACCOUNT, accountId.toString())
                    .mapToList { FavoriteTimelineTable.map(it) }

    fun getTimelineImmediate(accountId: Long): List<Tweet> = db.query(SELECT_TIMELINE_FOR_ACCOUNT, accountId.toString()).map { FavoriteTimelineTable.map(it) }

    fun getRecentTweets(accountId: Long, fromId: Long): List<Tweet> =
            db.query(SELECT_RECENT, accountId.toString(), fromId.toString()).map { FavoriteTimelineTable.map(it) }

    /**
     * Gives null when the account has no tweets, since MAX over no rows is NULL.
     */
    fun getNewestTweetId(accountId: Long): Long? =
            db.query(SELECT_NEWEST_ID, accountId.toString()).first { if (it.isNull(0)) null else it.getLong(0) }

    /**
     * Deletes by tweet id alone, across all accounts, in one transaction.
     */
    fun filter(ids: List<Long>) {
        db.newTransaction().use { transaction ->
            ids.forEach { db.delete(FavoriteTimelineTable.TABLE_NAME, "id = ?", it.toString()) }
            transaction.markSuccessful()
        }
    }

    /**
     * Counts the tweets of all accounts.
     */
    val timelineCount: Int
        get() = db.query("SELECT COUNT(*) FROM favorites_timeline").first { it.getInt(0) } ?: 0

}
