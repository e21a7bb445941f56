/*
 * Records follow, like and retweet events per account and rebuilds them as Activity objects with
 * an embedded User source. values writes only the activity's own columns and leaves id to
 * AUTOINCREMENT. map also expects source-user columns that this table does not define, so the
 * cursor passed in must supply them alongside the activity columns. The enum name stored in TYPE
 * decides in map whether the tweet fields are read.
 */
package it.tallarel.android.fenix2.data.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import it.tallarel.android.fenix2.data.model.Activity
import it.tallarel.android.fenix2.data.model.User

import java.util.Date

object ActivityTable : BaseTable<Activity>() {

    const val TABLE_NAME = "activity"

    const val ID = "id"
    const val TYPE = "type"
    const val TIME = "time"

    const val ACCOUNT_ID = "account_id"

    const val SOURCE_ID = "source_id"
    const val SOURCE_NAME = "source_name"
    const val SOURCE_SCREEN_NAME = "source_screen_name"
    const val SOURCE_PROFILE_IMAGE_URL = "source_profile_image_url"
    const val SOURCE_DESCRIPTION = "source_description"
    const val SOURCE_BACKGROUND_IMAGE_URL = "source_background_image_url"
    const val SOURCE_IS_VERIFIED = "source_is_verified"

    const val TARGET_TWEET_ID = "target_tweet_id"
    const val TEXT = "text"

    /**
     * The UNIQUE constraint covers type, account, source and target tweet, so the same source
     * liking the same tweet for the same account twice cannot produce two rows.
     */
    override fun onCreate() = """
        CREATE TABLE $TABLE_NAME(
            $ID INTEGER PRIMARY KEY AUTOINCREMENT,
            $TYPE TEXT NOT NULL,
            $TIME INTEGER NOT NULL,
            $ACCOUNT_ID INTEGER NOT NULL,
            $SOURCE_ID INTEGER NOT NULL,
            $TARGET_TWEET_ID INTEGER DEFAULT NULL,
            $TEXT TEXT DEFAULT NULL,

            UNIQUE($TYPE, $ACCOUNT_ID, $SOURCE_ID, $TARGET_TWEET_ID)
        )
    """

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {}

    /**
     * Throws when a required column is missing or null. The description, background image and
     * verified flag fall back to null or false when their column is absent from the cursor.
     */
    override fun map(cursor: Cursor): Activity {
        val id = cursor.getLong(cursor.getColumnIndex(ID))

        // valueOf needs the exact enum name written by values, e.g. "LIKE"; any other string
        // throws IllegalArgumentException.
        val type = requireNotNull(cursor.getString(cursor.getColumnIndex(TYPE))) { "$TYPE should not be null" }
            .let(Activity.Type::valueOf)
        val time = cursor.getLong(cursor.getColumnIndex(TIME)).let(::Date)

        val accountId = cursor.getLong(cursor.getColumnIndex(ACCOUNT_ID))
        val sourceId = cursor.getLong(cursor.getColumnIndex(SOURCE_ID))

        val sourceName = requireNotNull(cursor.getString(cursor.getColumnIndex(SOURCE_NAME))) { "$SOURCE_NAME should not be null" }
        val sourceScreenName = requireNotNull(cursor.getString(cursor.getColumnIndex(SOURCE_SCREEN_NAME))) { "$SOURCE_SCREEN_NAME should not be null" }
        val sourceProfileImage =
            requireNotNull(cursor.getString(cursor.getColumnIndex(SOURCE_PROFILE_IMAGE_URL))) { "$SOURCE_PROFILE_IMAGE_URL should not be null" }
        val sourceDescription = cursor.getColumnIndex(SOURCE_DESCRIPTION).let { index ->
            if (index > -1) cursor.getString(index) else null
        }
        val sourceBackgroundImage = cursor.getColumnIndex(SOURCE_BACKGROUND_IMAGE_URL).let { index ->
            if (index > -1) cursor.getString(index) else null
        }
        val sourceIsVerified = cursor.getColumnIndex(SOURCE_IS_VERIFIED)
            .let { index -> index > -1 && cursor.getInt(index) == 1 }

        val source = User(
            id = sourceId,
            name = sourceName,
            screenName = sourceScreenName,
            profileImageUrl = sourceProfileImage,
            description = sourceDescription,
            backgroundImage = sourceBackgroundImage,
            isVerified = sourceIsVerified
        )

        // FOLLOW rows ignore the target tweet and text, while LIKE and RETWEET require text to be
        // non-null. The when has no else branch, so adding a Type constant requires a new branch
        // here.
        return when (type) {
            Activity.Type.FOLLOW ->
                Activity(id, type, time, accountId, source)

            Activity.Type.LIKE, Activity.Type.RETWEET -> {
                val targetTweetId = cursor.getLong(cursor.getColumnIndex(TARGET_TWEET_ID))
                val text = requireNotNull(cursor.getString(cursor.getColumnIndex(TEXT))) { "$TEXT should not be null" }

                Activity(id, type, time, accountId, source, targetTweetId, text)
            }
        }
    }

    /**
     * No ID is put, so each insert gets a fresh AUTOINCREMENT id. The source user's fields other
     * than its id are not stored here.
     */
    override fun values(item: Activity) = ContentValues().apply {
        put(TYPE, item.type.name)
        put(TIME, item.time.time)
        put(ACCOUNT_ID, item.accountId)
        put(SOURCE_ID, item.source.id)
        put(TARGET_TWEET_ID, item.targetTweetId)
        put(TEXT, item.text)
    }

}
