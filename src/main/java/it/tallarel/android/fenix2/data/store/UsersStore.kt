/*
 * Persists Twitter users for an account into a SQLite database wrapped by SQLBrite, and reads them
 * back as lists or as observables that re-emit when their table changes. Users come from app Tweet
 * models or twitter4j Status objects: each author, retweeter and quoted author is written to the
 * users table, and those marked followed or follower are also written to the friends table keyed
 * by account. Blocked users and users whose retweets are hidden have their own per-account tables,
 * and their set methods replace all of an account's rows inside one transaction. trim deletes
 * users that no stored content refers to.
 */
package it.tallarel.android.fenix2.data.store

import android.database.sqlite.SQLiteDatabase

import it.tallarel.android.fenix2.data.db.table.BlockedUserTable
import it.tallarel.android.fenix2.data.db.table.FriendTable
import it.tallarel.android.fenix2.data.db.table.NoRetweetsUserTable
import it.tallarel.android.fenix2.data.db.table.UserTable
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.data.model.from

import com.squareup.sqlbrite.BriteDatabase

import rx.Observable

import twitter4j.Status

class UsersStore(db: BriteDatabase) : BaseStore(db) {

    /**
     * Stores the author, then the retweeter and the quoted tweet's author when present, each
     * through the single-user add with triggeringQuery left false.
     */
    fun add(accountId: Long, status: Tweet) {
        add(accountId, status.user)
        status.retweeter?.let { add(accountId, it) }
        status.quoteTweet?.let { add(accountId, it.user) }
    }

    /**
     * When triggeringQuery is false, the users row goes through the raw writable database, so
     * SQLBrite observers of users are not notified; only true routes it through db.insert, which
     * notifies them. The friends row is always written raw, so this method never re-runs
     * getFollowers or getFollowing observers. CONFLICT_REPLACE makes a repeated user overwrite its
     * earlier row.
     */
    fun add(accountId: Long, user: User, triggeringQuery: Boolean = false) {
        val values = UserTable.values(user)
        if (triggeringQuery) {
            db.insert("users", values, SQLiteDatabase.CONFLICT_REPLACE)
        } else {
            db.writableDatabase.insertWithOnConflict("users", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
        if (user.isFollowed || user.isFollower) {
            db.writableDatabase.insertWithOnConflict("friends", null, FriendTable.values(accountId, user), SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    /**
     * Writes every user, plus a friends row for each followed or follower one, inside one
     * transaction. All inserts go through db.insert, so observers of users and friends are
     * notified. If an insert throws before markSuccessful, the whole batch rolls back.
     */
    fun add(accountId: Long, users: List<User>) {
        db.newTransaction().use { transaction ->
            users.forEach {
                db.insert("users", UserTable.values(it), SQLiteDatabase.CONFLICT_REPLACE)
                if (it.isFollowed || it.isFollower) {
                    db.insert("friends", FriendTable.values(accountId, it), SQLiteDatabase.CONFLICT_REPLACE)
                }
            }
            transaction.markSuccessful()
        }
    }

    /**
     * Mirrors the Tweet overload for twitter4j statuses and also covers the quoted tweet inside a
     * retweet. Each user is written separately rather than in a shared transaction.
     */
    fun add(accountId: Long, status: Status) {
        add(accountId, User.from(status.user))
        if (status.isRetweet) {
            add(accountId, User.from(status.retweetedStatus.user))
        }
        if (status.quotedStatus != null) {
            add(accountId, User.from(status.quotedStatus.user))
        }
        if (status.isRetweet && status.retweetedStatus.quotedStatus != null) {
            add(accountId, User.from(status.retweetedStatus.quotedStatus.user))
        }
    }

    /**
     * Gathers authors, retweeted authors, quoted authors and quoted-in-retweet authors into one
     * list, then writes it in a single transaction through the list overload. Duplicates are not
     * removed, so CONFLICT_REPLACE lets the last copy win. For example, two statuses by one author
     * plus one retweet give three inserts, two of them for the same user.
     */
    fun addAll(accountId: Long, statuses: List<Status>) {
        val users = mutableListOf<User>()
        statuses.forEach {
            users.add(User.from(it.user))
        }
        statuses.filter { it.isRetweet }.forEach {
            users.add(User.from(it.retweetedStatus.user))
        }
        statuses.filter { it.quotedStatus != null }.forEach {
            users.add(User.from(it.quotedStatus.user))
        }
        statuses.filter { it.isRetweet && it.retweetedStatus.quotedStatus != null }.forEach {
            users.add(User.from(it.retweetedStatus.quotedStatus.user))
        }
        add(accountId, users)
    }

    fun addBlockedUser(accountId: Long, blockedUser: User) {
        db.insert("blocked_users", BlockedUserTable.values(accountId, blockedUser), SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Only followed or follower users are written here, and the users table is left untouched.
     */
    fun addFriends(accountId: Long, users: List<User>) {
        db.newTransaction().use { transaction ->
            users.filter { it.isFollowed || it.isFollower }.forEach {
                db.insert("friends", FriendTable.values(accountId, it), SQLiteDatabase.CONFLICT_REPLACE)
            }
            transaction.markSuccessful()
        }
    }

    /**
     * Returns true when at least one matching row exists, because moveToFirst is false on an empty
     * cursor; use closes the cursor either way.
     */
    fun areRetweetsDisabled(accountId: Long, userId: Long): Boolean {
        return db.query(CHECK_NO_RETWEETS_USER, "$accountId", "$userId").use { cursor ->
            cursor.moveToFirst()
        }
    }

    fun disableRetweets(accountId: Long, userId: Long) {
        db.insert("no_retweets_users", NoRetweetsUserTable.values(accountId, userId), SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Deleting a pair that has no row changes nothing.
     */
    fun enableRetweets(accountId: Long, userId: Long) {
        db.delete("no_retweets_users", "account_id = ? AND id = ?",
                "$accountId", "$userId")
    }

    /**
     * Counts friends rows across every account through the raw readable database, and returns 0 if
     * the cursor yields no row.
     */
    fun friendsTotalCount(): Int =
            db.readableDatabase.rawQuery("SELECT COUNT(*) FROM friends", null).use { cursor ->
                if (cursor.moveToFirst()) cursor.getInt(0) else 0
            }

    /**
     * Re-runs SELECT_BLOCKED_USERS whenever SQLBrite reports a change to blocked_users, and maps
     * each row with BlockedUserTable.map.
     */
    fun getBlockedUsers(accountId: Long): Observable<List<User>> =
            db.createQuery("blocked_users", SELECT_BLOCKED_USERS, accountId.toString()).mapToList { BlockedUserTable.map(it) }

    /**
     * One-shot variant that reads the cursor into a list on the calling thread.
     */
    fun getBlockedUsersImmediate(accountId: Long): List<User> =
            db.query(SELECT_BLOCKED_USERS, "$accountId").use { cursor ->
                mutableListOf<User>().let {
                    while (cursor.moveToNext()) {
                        it.add(BlockedUserTable.map(cursor))
                    }
                    it
                }
            }

    /**
     * A limit of zero or less selects the query without LIMIT. For example, a limit of 20 binds
     * "20" to the LIMIT placeholder of SELECT_FOLLOWERS_LIMITED.
     */
    fun getFollowers(accountId: Long, limit: Int = 0): Observable<List<User>> = if (limit <= 0) {
        db.createQuery("friends", SELECT_FOLLOWERS, "$accountId")
    } else {
        db.createQuery("friends", SELECT_FOLLOWERS_LIMITED, "$accountId", "$limit")
    }.mapToList { FriendTable.map(it) }

    /**
     * Same pattern as getFollowers, but it filters on is_followed instead of is_follower.
     */
    fun getFollowing(accountId: Long, limit: Int = 0): Observable<List<User>> = if (limit <= 0) {
        db.createQuery("friends", SELECT_FOLLOWING, "$accountId")
    } else {
        db.createQuery("friends", SELECT_FOLLOWING_LIMITED, "$accountId", "$limit")
    }.mapToList { FriendTable.map(it) }

    fun isBlocked(accountId: Long, userId: Long): Boolean {
        return db.query(CHECK_BLOCKED_USER, "$accountId", "$userId").use { cursor ->
            cursor.moveToFirst()
        }
    }

    fun removeBlockedUser(accountId: Long, userId: Long) {
        db.delete("blocked_users", "account_id = ? AND id = ?", "$accountId", "$userId")
    }

    /**
     * Replaces the account's block list by deleting and then inserting inside one transaction, so
     * other accounts' rows are kept and an empty list clears this account's rows.
     */
    fun setBlockedUsers(accountId: Long, blockedUsers: List<User>) {
        db.newTransaction().use { transaction ->
            db.delete("blocked_users", "account_id = ?", "$accountId")
            blockedUsers.forEach {
                db.insert("blocked_users", BlockedUserTable.values(accountId, it), SQLiteDatabase.CONFLICT_REPLACE)
            }
            transaction.markSuccessful()
        }
    }

    /**
     * Uses the same delete-then-insert replacement for the account's no_retweets_users rows.
     */
    fun setDisabledRetweetUsers(accountId: Long, usersId: List<Long>) {
        db.newTransaction().use { transaction ->
            db.delete("no_retweets_users", "account_id = ?", "$accountId")
            usersId.forEach {
                db.insert("no_retweets_users", NoRetweetsUserTable.values(accountId, it), SQLiteDatabase.CONFLICT_REPLACE)
            }
            transaction.markSuccessful()
        }
    }

    /**
     * A null value returns an empty list without querying. Otherwise the value is wrapped in % so
     * it matches anywhere in screen_name; for example, "ann" becomes "%ann%" and is bound to both
     * halves of SUGGESTIONS.
     */
    fun suggestions(value: String?, limit: Int = 100): List<User> {
        if (value == null) return listOf()
        val clause = "%$value%"
        return db.query(SUGGESTIONS, clause, clause, "$limit").use { cursor ->
            mutableListOf<User>().let {
                while (cursor.moveToNext()) {
                    it.add(UserTable.map(cursor))
                }
                // The union can return one id twice when the friends and users rows differ, so
                // only the first occurrence per id is kept. Because LIMIT applies before this
                // step, fewer than limit users can come back.
                it.distinctBy { it.id }
            }
        }
    }

    /**
     * Counts users rows for every account, returning 0 when the cursor yields no row.
     */
    fun totalCount(): Int =
            db.readableDatabase.rawQuery("SELECT COUNT(*) FROM users", null).use { cursor ->
                if (cursor.moveToFirst()) cursor.getInt(0) else 0
            }

    fun trim() {
        db.execute(TRIM)
    }

    companion object {

        /**
         * The LIMIT placeholder receives the limit passed to getFollowers.
         */
        const val SELECT_FOLLOWERS_LIMITED = """
            SELECT *
            FROM friends
            WHERE account_id = ? AND is_follower = 1
            LIMIT ?
        """

        const val SELECT_FOLLOWERS = """
            SELECT *
            FROM friends
            WHERE account_id = ? AND is_follower = 1
        """

        const val SELECT_FOLLOWING_LIMITED = """
            SELECT *
            FROM friends
            WHERE account_id = ? AND is_followed = 1
            LIMIT ?
        """

        const val SELECT_FOLLOWING = """
            SELECT *
            FROM friends
            WHERE account_id = ? AND is_followed = 1
        """

        /**
         * The users half forces is_followed to 0, so sorting by is_followed desc puts followed
         * friends before other matches, then orders by screen_name.
         */
        const val SUGGESTIONS = """
            select id, name, screen_name, profile_image_url, description, background_image_url, is_verified, is_followed
            from friends
            where screen_name like ?

            union

            select id, name, screen_name, profile_image_url, description, background_image_url, is_verified, 0 as is_followed
            from users
            where screen_name like ?

            order by is_followed desc, screen_name
            limit ?
        """

        const val CHECK_BLOCKED_USER = """
            SELECT id FROM blocked_users WHERE account_id = ? AND id = ?
        """

        const val CHECK_NO_RETWEETS_USER = """
            SELECT id FROM no_retweets_users WHERE account_id = ? AND id = ?
        """

        const val SELECT_BLOCKED_USERS = """
            SELECT * FROM blocked_users WHERE account_id = ?
        """

        // Deletes users that are no longer referenced by any stored tweet, mention, activity, dm, favorite or bookmark
        private const val TRIM = """
            delete from users where id not in(
                select user_id from tweets
                union
                select retweet_user_id from tweets where retweet_user_id is not null
                union
                select quoted_user_id from quoted_tweet
                union
                select user_id from mentions
                union
                select retweet_user_id from mentions where retweet_user_id is not null
                union
                select source_id as user_id from activity
                union
                select user_id from dms
                union
                select user_id from favorites_timeline
                union
                select retweet_user_id from favorites_timeline where retweet_user_id is not null
                union
                select user_id from bookmarks
            )
        """
    }
}
