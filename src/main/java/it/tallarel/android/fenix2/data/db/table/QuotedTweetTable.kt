/*
 * Stores the tweet quoted by a parent tweet, with one row per quoted id, parent, account and
 * column. A foreign key ties each row to a row in tweets, and ON DELETE CASCADE removes it with
 * its parent once SQLite foreign key enforcement is on. Each column name carries a quoted_ prefix,
 * which keeps it distinct from tweets columns with the same base name. Rows can be built from a
 * model Tweet or from a twitter4j Status. Both overloads write the four key columns first and then
 * call the matching populateValues. map and values(Tweet) throw, so this table is read through
 * some other path.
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

object QuotedTweetTable : BaseTable<Tweet>() {

    const val TABLE_NAME = "quoted_tweet"
    const val ID = "quoted_id"
    const val PARENT_ID = "parent_id"
    const val ACCOUNT_ID = "quoted_account_id"
    const val COLUMN_ID = "quoted_column_id"

    const val USER_ID = "quoted_user_id"
    const val TEXT = "quoted_text"
    const val TIME = "quoted_time"
    const val SOURCE = "quoted_source"
    const val IN_REPLY_TO_STATUS_ID = "quoted_in_reply_to_status_id"

    const val DISPLAY_TEXT_START = "quoted_display_text_start"
    const val DISPLAY_TEXT_END = "quoted_display_text_end"

    const val DISPLAY_ENTITIES = "quoted_display_entities"
    const val MEDIA_ENTITIES = "quoted_media_entities"

    const val USER_NAME = "quoted_user_name"
    const val USER_SCREEN_NAME = "quoted_user_screen_name"
    const val USER_DESCRIPTION = "quoted_user_description"
    const val USER_PROFILE_IMAGE_URL = "quoted_user_profile_image_url"
    const val USER_BACKGROUND_IMAGE_URL = "quoted_user_background_image_url"
    const val USER_IS_VERIFIED = "quoted_user_is_verified"

    /**
     * The key includes the parent, account and column, so the same quoted tweet is stored again
     * under every parent, account and column that references it.
     */
    override fun onCreate(): String = """
        CREATE TABLE $TABLE_NAME(
            $PARENT_ID INTEGER NOT NULL,
            $ID INTEGER NOT NULL,
            $ACCOUNT_ID INTEGER NOT NULL,
            $COLUMN_ID INTEGER NOT NULL,

            $USER_ID INTEGER NOT NULL,
            $TEXT TEXT NOT NULL,
            $TIME INTEGER NOT NULL,
            $SOURCE TEXT NOT NULL,

            $IN_REPLY_TO_STATUS_ID INTEGER,

            $DISPLAY_TEXT_START INTEGER NOT NULL,
            $DISPLAY_TEXT_END INTEGER NOT NULL,

            $DISPLAY_ENTITIES TEXT,
            $MEDIA_ENTITIES TEXT,

            PRIMARY KEY($ID, $PARENT_ID, $ACCOUNT_ID, $COLUMN_ID),
            FOREIGN KEY($PARENT_ID, $ACCOUNT_ID, $COLUMN_ID) REFERENCES tweets(id, account_id, column_id) ON DELETE CASCADE
        )
    """

    /**
     * The added column is nullable, so existing rows need no default and simply read NULL.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 4) {
            db?.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $IN_REPLY_TO_STATUS_ID INTEGER;")
        }
    }

    override fun map(cursor: Cursor): Tweet {
        throw UnsupportedOperationException()
    }

    override fun values(item: Tweet): ContentValues {
        throw UnsupportedOperationException()
    }


    /**
     * Copies an already mapped Tweet as it stands, with no retweet unwrapping, unlike the Status
     * overload.
     */
    fun values(status: Tweet, parentId: Long, accountId: Long, columnId: Long): ContentValues {
        return ContentValues().apply {
            put(ID, status.id)

            put(ACCOUNT_ID, accountId)
            put(PARENT_ID, parentId)
            put(COLUMN_ID, columnId)

            populateValues(status, this)
        }
    }

    /**
     * ID is always the outer status id. For a retweet, every other column comes from the retweeted
     * status. Example: status 300 retweeting 100 gives quoted_id 300 with the text and user of
     * 100.
     */
    fun values(status: Status, parentId: Long, accountId: Long, columnId: Long): ContentValues {
        return ContentValues().apply {
            put(ID, status.id)

            put(ACCOUNT_ID, accountId)
            put(PARENT_ID, parentId)
            put(COLUMN_ID, columnId)

            if (status.isRetweet) {
                populateValues(status.retweetedStatus, this)
            } else {
                populateValues(status, this)
            }
        }
    }

    /**
     * The entity columns are written only when the Tweet's lists are non-null, and null elements
     * are dropped before serializing. A missing list leaves the column NULL.
     */
    private fun populateValues(status: Tweet, values: ContentValues) {
        values.put(USER_ID, status.user.id)
        values.put(TEXT, status.text)
        values.put(TIME, status.time.time)
        values.put(SOURCE, status.source)
        values.put(DISPLAY_TEXT_START, status.displayTextStart)
        values.put(DISPLAY_TEXT_END, status.displayTextEnd)

        values.put(IN_REPLY_TO_STATUS_ID, status.inReplyToStatusId)

        status.displayEntities?.let {
            values.put(DISPLAY_ENTITIES, writeDisplayEntities(it.filterNotNull()))
        }

        status.mediaEntities?.let {
            values.put(MEDIA_ENTITIES, writeMediaEntities(it.filterNotNull()))
        }
    }

    /**
     * Unlike the Tweet variant, this always writes both entity columns, extracting them from the
     * status before serializing.
     */
    private fun populateValues(status: Status, values: ContentValues) {
        values.put(USER_ID, status.user.id)
        values.put(TEXT, status.text)
        values.put(TIME, status.createdAt.time)
        values.put(SOURCE, status.source)
        values.put(DISPLAY_TEXT_START, status.displayTextRangeStart)
        values.put(DISPLAY_TEXT_END, status.displayTextRangeEnd)

        values.put(IN_REPLY_TO_STATUS_ID, status.inReplyToStatusId)

        val displayEntities = extractDisplayEntities(status)
        values.put(DISPLAY_ENTITIES, writeDisplayEntities(displayEntities))

        val mediaEntities = extractMediaEntities(status)
        values.put(MEDIA_ENTITIES, writeMediaEntities(mediaEntities))
    }

}
