/*
 * Stores follow, like and retweet events per account in the activity table and reads them back
 * joined with the users table, so that each row carries the source user's profile. Every insert
 * asks for the unread widgets to be refreshed. Reads either stream through an Observable or return
 * at once, and every immediate read closes its cursor. The unread count also looks at the mentions
 * table, measuring both sources against one last-read row.
 */
package it.tallarel.android.fenix2.data.store

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.squareup.sqlbrite.BriteDatabase

import it.tallarel.android.fenix2.appwidget.updateUnreadWidgets
import it.tallarel.android.fenix2.data.db.table.ActivityTable
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Activity

import java.util.Date

import rx.Observable

import twitter4j.Status

class Activities(db: BriteDatabase, private val context: Context) : BaseStore(db) {

	private companion object {

		/**
		 * Each activity comes with its source user's columns under source_* aliases, newest first.
		 * Activities whose source_id has no users row are dropped by the inner join.
		 */
		const val SELECT_FOR_ACCOUNT = """
            SELECT

                t.*,

                u.name AS source_name,
                u.screen_name AS source_screen_name,
                u.profile_image_url AS source_profile_image_url,
                u.description AS source_description,
                u.background_image_url AS source_background_image_url,
                u.is_verified AS source_is_verified

            FROM activity t
            JOIN users AS u ON u.id = t.source_id
            WHERE t.account_id = ?
            ORDER BY t.time DESC
        """

		/**
		 * Returns up to 10 activities whose id is greater than the given id, newest by time first.
		 * For example, fromInteractionId 500 yields only rows with id 501 or higher.
		 */
		const val SELECT_RECENT = """
            SELECT

                t.*,

                u.name AS source_name,
                u.screen_name AS source_screen_name,
                u.profile_image_url AS source_profile_image_url,
                u.description AS source_description,
                u.background_image_url AS source_background_image_url,
                u.is_verified AS source_is_verified

            FROM activity t
            JOIN users AS u ON u.id = t.source_id
            WHERE t.account_id = ?
            AND t.id > ?
            ORDER BY t.time DESC
            LIMIT 10
        """

		/**
		 * Adds LIMIT 1 to the newest-first account query, so only the latest activity is returned.
		 */
		const val SELECT_MOST_RECENT = """
            ${SELECT_FOR_ACCOUNT}
            LIMIT 1
        """

		/**
		 * Counts the account's activity and mention rows whose time is later than that of the row
		 * with the last-read id. The account id is bound four times, then the last-read id. If no
		 * row has that id, the inner query returns NULL, the time comparison is never true, and
		 * the count is 0. UNION removes duplicate (id, time) pairs.
		 */
		const val UNREAD_COUNT = """
            SELECT COUNT(id) FROM (SELECT id, time
                FROM ${ActivityTable.TABLE_NAME}
                WHERE ${ActivityTable.TABLE_NAME}.account_id = ?

                UNION

                SELECT id, time
                FROM mentions
                WHERE mentions.account_id = ?
            )
            WHERE time > (
                SELECT time FROM (SELECT id, time
                    FROM ${ActivityTable.TABLE_NAME}
                    WHERE ${ActivityTable.TABLE_NAME}.account_id = ?

                    UNION

                    SELECT id, time
                    FROM mentions
                    WHERE mentions.account_id = ?
                ) WHERE id = ?
            )
            """
	}

	/**
	 * Returns true only when the insert gives a row id of 0 or more. Under CONFLICT_IGNORE a
	 * clashing row yields -1, so the result is false. The widget refresh is requested on every
	 * call, whether or not a row is added.
	 */
	private fun insertActivity(type: Activity.Type, account: Account, time: Date, sourceUserId: Long,
							   status: Status): Boolean {
		ContentValues().apply {
			put("type", type.name)
			put("time", time.time)
			put("account_id", account.id)
			put("source_id", sourceUserId)
			put("target_tweet_id", status.id)
			put("text", status.text)

			// Update unread widgets
			updateUnreadWidgets(context)

			return db.insert(ActivityTable.TABLE_NAME, this,
					SQLiteDatabase.CONFLICT_IGNORE) > -1
		}
	}

	operator fun get(accountId: Long): Observable<List<Activity>> {
		// Watches both the activity and users tables, because the query joins them. A change to
		// either one makes the Observable emit again.
		return db.createQuery(listOf(ActivityTable.TABLE_NAME, "users"), SELECT_FOR_ACCOUNT, accountId.toString())
				.mapToList { ActivityTable.map(it) }
	}

	fun getMostRecent(accountId: Long): Activity? {
		db.query(SELECT_MOST_RECENT, accountId.toString()).apply {
			var activity: Activity? = null
			if (moveToFirst()) {
				activity = ActivityTable.map(this)
			}
			close()
			return activity
		}
	}

	fun getRecent(accountId: Long, fromInteractionId: Long): List<Activity> {
		db.query(SELECT_RECENT, accountId.toString(), fromInteractionId.toString()).apply {
			val activity = ArrayList<Activity>()
			while (moveToNext()) {
				activity.add(ActivityTable.map(this))
			}
			close()
			return activity
		}
	}

	/**
	 * A null last-read id means nothing is counted as unread.
	 */
	fun getUnreadCountImmediate(accountId: Long, lastReadId: Long?): Int {
		if (lastReadId == null) {
			return 0
		}
		db.query(UNREAD_COUNT, accountId.toString(), accountId.toString(), accountId.toString(), accountId.toString(),
				lastReadId.toString()).apply {
			var count: Int? = null
			if (moveToFirst()) {
				count = getInt(0)
			}
			close()
			return count ?: 0
		}
	}

	/**
	 * A follow has no target tweet or text. The insert result is ignored, so a duplicate is
	 * dropped without notice.
	 */
	fun insertFollower(account: Account, time: Date, followerId: Long) {
		ContentValues().apply {
			put("type", Activity.Type.FOLLOW.name)
			put("time", time.time)
			put("account_id", account.id)
			put("source_id", followerId)

			db.insert(ActivityTable.TABLE_NAME, this,
					SQLiteDatabase.CONFLICT_IGNORE)
		}

		// Update unread widgets
		updateUnreadWidgets(context)
	}

	fun insertLike(account: Account, time: Date, sourceUserId: Long, targetStatus: Status): Boolean {
		return insertActivity(Activity.Type.LIKE, account, time, sourceUserId, targetStatus)
	}

	fun insertRetweet(account: Account, time: Date, sourceUserId: Long, retweetedStatus: Status): Boolean {
		return insertActivity(Activity.Type.RETWEET, account, time, sourceUserId, retweetedStatus)
	}

	fun remove(accountId: Long) {
		db.delete(ActivityTable.TABLE_NAME, "account_id = ?", accountId.toString())
	}

	/**
	 * Queries the readable database directly, not through a BriteDatabase query, so no change
	 * notifications are involved.
	 */
	fun totalCount(): Int {
		val cursor: Cursor = db.readableDatabase.rawQuery("SELECT COUNT(*) FROM ${ActivityTable.TABLE_NAME}", null)
		var count: Int? = null
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0)
		}
		cursor.close()
		return count ?: 0
	}
}
