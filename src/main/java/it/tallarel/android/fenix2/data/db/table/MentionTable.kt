/*
 * Stores mention tweets per account in the mentions table, with one row for each pair of tweet id
 * and account id. Rows are written from twitter4j Status objects through values(status,
 * accountId). The inherited values(Tweet) throws, so callers must use the Status overload. Reading
 * delegates to TweetTable.map, so any cursor over this table must expose the columns that mapper
 * reads. For a retweet, the retweet_* columns keep who retweeted and when, while the content
 * columns describe the original status.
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

/**
 * Table for mentions
 */
object MentionTable : BaseTable<Tweet>() {

    const val TABLE_NAME = "mentions"

    /**
     * The composite key lets the same tweet be stored once for each account; quoted_tweet_id stays
     * at its default of -1 whenever populateValues finds no quoted status.
     */
    override fun onCreate(): String = """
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

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // SQLite only accepts ADD COLUMN with NOT NULL when a default is given, so existing rows
        // get 0 for both counts; with a null db both statements are skipped.
        if (oldVersion < 14) {
            db?.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN retweet_count INTEGER NOT NULL DEFAULT 0;")
            db?.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN like_count INTEGER NOT NULL DEFAULT 0;")
        }
    }

    /**
     * Rows are decoded by TweetTable's mapper, so the column names here must match what it reads.
     */
    override fun map(cursor: Cursor): Tweet {
        return TweetTable.map(cursor)
    }

    override fun values(item: Tweet): ContentValues {
        throw UnsupportedOperationException()
    }

    /**
     * The id column always holds the outer status id, so a retweet is keyed by the retweet itself
     * and not by the original.
     */
    fun values(status: Status, accountId: Long): ContentValues {
        return ContentValues().apply {
            put("id", status.id)
            put("account_id", accountId)

            // Example: status 200 by user 7 retweets status 100, giving id 200, retweet_user_id 7,
            // retweet_original_id 100, and user_id, text and time taken from status 100.
            if (status.isRetweet) {
                put("is_retweet", true)

                put("retweet_user_id", status.user.id)
                put("retweet_time", status.createdAt.time)

                put("retweet_original_id", status.retweetedStatus.id)

                populateValues(status.retweetedStatus, this)
            } else {
                put("is_retweet", false)
                populateValues(status, this)
            }
        }
    }

    /**
     * Writes the content columns from whichever status it is given, which is the original when a
     * retweet is being stored.
     */
    private fun populateValues(status: Status, values: ContentValues) {
        values.put("user_id", status.user.id)
        values.put("text", status.text)
        values.put("time", status.createdAt.time)
        values.put("source", status.source)
        values.put("display_text_start", status.displayTextRangeStart)
        values.put("display_text_end", status.displayTextRangeEnd)

        values.put("retweet_count", status.retweetCount)
        values.put("like_count", status.favoriteCount)

        status.let {
            values.put("is_liked", it.isFavorited)
            values.put("is_retweeted_by_me", it.isRetweetedByMe)

            values.put("in_reply_to_status_id", it.inReplyToStatusId)
            values.put("in_reply_to_user_id", it.inReplyToUserId)
            values.put("in_reply_to_user_screen_name", it.inReplyToScreenName)

            // Only set when a quoted status exists, so inserts without one fall back to the column
            // default of -1.
            if (it.quotedStatus != null) {
                values.put("quoted_tweet_id", it.quotedStatus.id)
            }
        }

        // Entities are extracted from the status and serialized to text, because the table keeps
        // them in single TEXT columns.
        val displayEntities = extractDisplayEntities(status)
        values.put("display_entities", writeDisplayEntities(displayEntities))

        val mediaEntities = extractMediaEntities(status)
        values.put("media_entities", writeMediaEntities(mediaEntities))
    }
}
