/*
 * Stores tweets bookmarked per account, with a CREATED_AT stamp taken when the row's values are
 * built. Reading is delegated to TweetTable.map. Writing needs the account id, so it goes through
 * values(status, accountId), which picks the key id and then fills the remaining columns in
 * populateValues. Display and media entities are stored as serialized text columns.
 */
package it.tallarel.android.fenix2.data.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.tweet.entities.display.writeDisplayEntities
import it.tallarel.android.fenix2.tweet.entities.media.writeMediaEntities
import it.tallarel.android.utils.now

object BookmarksTable : BaseTable<Tweet>() {
    const val TABLE_NAME = "bookmarks"

    const val CREATED_AT = "created_at"

    override fun onCreate() = """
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

            $CREATED_AT INTEGER NOT NULL,

            PRIMARY KEY(id, account_id)
        )
    """

    /**
     * Each step depends on the old version. A database below 12 gets the table created fresh, and
     * one at 12 or 13 gets the two count columns added. For example, oldVersion 13 runs only the
     * ALTERs, and 14 or higher does nothing.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 12) {
            db?.execSQL(onCreate())
        }

        // A table created above already has the count columns
        if (oldVersion in 12..13) {
            // The DEFAULT 0 is needed because SQLite rejects adding a NOT NULL column without a
            // default.
            db?.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN retweet_count INTEGER NOT NULL DEFAULT 0;")
            db?.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN like_count INTEGER NOT NULL DEFAULT 0;")
        }
    }

    override fun map(cursor: Cursor) = TweetTable.map(cursor)

    override fun values(item: Tweet): ContentValues =
        throw UnsupportedOperationException()

    /**
     * A retweet is keyed by its original tweet's id, so bookmarking a retweet and the tweet it
     * retweets gives the same (id, account_id) key.
     */
    fun values(status: Tweet, accountId: Long) = ContentValues().also { values ->
        values.put("account_id", accountId)

        if (status.isRetweet) {
            values.put("id", status.originalId)
        } else {
            values.put("id", status.id)
        }

        populateValues(status, values)
    }

    private fun populateValues(status: Tweet, values: ContentValues) {
        // CREATED_AT records when the values were built, not the tweet's own time.
        values.put(CREATED_AT, now().time)

        values.put("user_id", status.user.id)
        values.put("text", status.text)
        values.put("time", status.time.time)
        values.put("source", status.source)

        values.put("display_text_start", status.displayTextStart)
        values.put("display_text_end", status.displayTextEnd)

        values.put("retweet_count", status.retweetCount)
        values.put("like_count", status.favoriteCount)

        values.put("is_liked", status.isFavoritedByMe)
        values.put("is_retweeted_by_me", status.isRetweetedByMe)

        values.put("in_reply_to_status_id", status.inReplyToStatusId)
        values.put("in_reply_to_user_id", status.inReplyToUserId)
        values.put("in_reply_to_user_screen_name", status.inReplyToScreenName)

        values.put("quoted_tweet_id", status.quotedTweetId)

        // A null entity list leaves the column unset so it stays NULL; null items inside a list
        // are dropped before serializing.
        status.displayEntities?.let {
            values.put("display_entities", writeDisplayEntities(it.filterNotNull()))
        }
        status.mediaEntities?.let {
            values.put("media_entities", writeMediaEntities(it.filterNotNull()))
        }
    }
}
