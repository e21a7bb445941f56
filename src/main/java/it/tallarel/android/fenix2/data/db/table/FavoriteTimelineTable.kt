/*
 * Defines the per-account tweet table, its schema and migrations, and turns twitter4j Status
 * objects into ContentValues rows. values(status, accountId) fills the key and retweet columns,
 * then populateValues fills the shared tweet columns from either the retweeted original or the
 * status itself. Reading is handed to TweetTable.map, so the column names written here must match
 * the ones that mapper reads.
 */
package it.tallarel.android.fenix2.data.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.tweet.entities.display.extractDisplayEntities
import it.tallarel.android.fenix2.tweet.entities.display.writeDisplayEntities
import it.tallarel.android.fenix2.tweet.entities.media.extractMediaEntities
import it.tallarel.android.fenix2.tweet.entities.media.writeMediaEntities

import twitter4j.Status

object FavoriteTimelineTable : BaseTable<Tweet>() {
    override fun onCreate(): String {
        // The composite key (id, account_id) lets the same tweet be stored once per account.
        // quoted_tweet_id falls back to -1 when no quoted tweet is written, and entities are kept
        // as text columns.
        return """
        CREATE TABLE $TABLE_NAME(
            id INTEGER NOT NULL,
            account_id INTEGER NOT NULL,
            user_id INTEGER NOT NULL,
            text TEXT NOT NULL,
            time INTEGER NOT NULL,
            source TEXT NOT NULL,

            display_text_start INTEGER NOT NULL,
            display_text_end INTEGER NOT NULL,
            
            retweet_count INTEGER NOT NULL,
            like_count INTEGER NOT NULL,

            quoted_tweet_id INTEGER DEFAULT -1,

            is_retweet INTEGER DEFAULT 0,
            retweet_user_id INTEGER,
            retweet_time INTEGER,
            retweet_original_id INTEGER,

            is_liked INTEGER DEFAULT 0,
            is_retweeted_by_me INTEGER DEFAULT 0,

            in_reply_to_status_id INTEGER,
            in_reply_to_user_id INTEGER,
            in_reply_to_user_screen_name TEXT,

            display_entities TEXT,
            media_entities TEXT,

            PRIMARY KEY(id, account_id)
        )
    """
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // Upgrading from a version before 7 creates the table with the full current schema, count
        // columns included.
        if (oldVersion < 7) {
            db?.execSQL(onCreate())
        }
        // Tables created above already contain the count columns
        if (oldVersion in 7..13) {
            // SQLite only allows adding a NOT NULL column with a non-null default, so rows already
            // present get 0. For example, upgrading from 10 runs only these ALTERs, from 5 only
            // the CREATE, and from 14 nothing.
            db?.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN retweet_count INTEGER NOT NULL DEFAULT 0;")
            db?.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN like_count INTEGER NOT NULL DEFAULT 0;")
        }
    }

    /**
     * Rows need an account id, so callers must use values(status, accountId) instead.
     */
    override fun values(item: Tweet) = throw UnsupportedOperationException()

    fun values(status: Status, accountId: Long): ContentValues {
        val values = ContentValues()
        values.put("id", status.id)
        values.put("account_id", accountId)

        // For a retweet the row keeps the retweet's own id, author and time, while the content
        // columns come from the original. Example: status 200 retweeting tweet 100 is stored with
        // id 200, retweet_original_id 100, and user_id set to the original author.
        if (status.isRetweet) {
            values.put("is_retweet", true)
            values.put("retweet_user_id", status.user.id)
            values.put("retweet_time", status.createdAt.time)
            values.put("retweet_original_id", status.retweetedStatus.id)

            populateValues(status.retweetedStatus, values)
        } else {
            // The retweet_* columns are left out here, so they stay NULL on insert.
            values.put("is_retweet", false)

            populateValues(status, values)
        }

        return values
    }

    /**
     * Writes the content, counters, flags and reply fields shared by both branches of values.
     */
    private fun populateValues(status: Status, values: ContentValues) {
        values.put("user_id", status.user.id)
        values.put("text", status.text)
        values.put("time", status.createdAt.time)
        values.put("source", status.source)

        // Start and end of the part of text meant for display.
        values.put("display_text_start", status.displayTextRangeStart)
        values.put("display_text_end", status.displayTextRangeEnd)

        values.put("retweet_count", status.retweetCount)
        values.put("like_count", status.favoriteCount)

        values.put("is_liked", status.isFavorited)
        values.put("is_retweeted_by_me", status.isRetweetedByMe)

        values.put("in_reply_to_status_id", status.inReplyToStatusId)
        values.put("in_reply_to_user_id", status.inReplyToUserId)
        values.put("in_reply_to_user_screen_name", status.inReplyToScreenName)

        // With no quoted tweet the key is not put, so an insert leaves the column at its default
        // of -1.
        if (status.quotedStatus != null) {
            values.put("quoted_tweet_id", status.quotedStatus.id)
        }

        // Entities are extracted from the status and serialized to text by the matching write
        // functions.
        values.put("display_entities", writeDisplayEntities(extractDisplayEntities(status)))
        values.put("media_entities", writeMediaEntities(extractMediaEntities(status)))
    }

    /**
     * Row mapping is shared with TweetTable.
     */
    override fun map(cursor: Cursor) = TweetTable.map(cursor)

    const val TABLE_NAME = "favorites_timeline"
}
