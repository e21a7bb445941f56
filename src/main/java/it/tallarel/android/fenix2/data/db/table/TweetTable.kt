/*
 * Converts tweets between twitter4j Status objects, rows of the tweets table and Tweet models.
 * Writing goes through values(status, accountId, columnId), which stores the row key and the
 * retweet fields and then hands the content columns to populateValues. The Tweet overload of
 * values is not supported. Reading goes through map, which expects a cursor that also carries user
 * name, retweeter name and quoted_-prefixed columns. onCreate defines none of these, so the query
 * feeding map must supply them. onCreate and onUpgrade keep the schema, and onUpgrade adds the
 * count columns for databases older than version 13.
 */
package it.tallarel.android.fenix2.data.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.tweet.entities.display.extractDisplayEntities
import it.tallarel.android.fenix2.tweet.entities.display.readDisplayEntities
import it.tallarel.android.fenix2.tweet.entities.display.writeDisplayEntities
import it.tallarel.android.fenix2.tweet.entities.media.extractMediaEntities
import it.tallarel.android.fenix2.tweet.entities.media.readMediaEntities
import it.tallarel.android.fenix2.tweet.entities.media.writeMediaEntities

import java.util.Date

import twitter4j.Status

/**
 * The column constants serve as ContentValues keys when writing and as the names map looks up when
 * reading, so changing one affects both paths.
 */
object TweetTable : BaseTable<Tweet>() {
    const val TABLE_NAME = "tweets"

    /**
     * Together with ACCOUNT_ID and COLUMN_ID this forms the primary key, so one tweet id can be
     * stored once per account and column.
     */
    const val ID = "id"
    const val COLUMN_ID = "column_id"
    const val ACCOUNT_ID = "account_id"
    const val USER_ID = "user_id"
    /**
     * USER_NAME through USER_DESCRIPTION are not created by onCreate. populateValues writes only
     * USER_ID, and map reads the rest from whatever query builds its cursor.
     */
    const val USER_NAME = "user_name"
    const val USER_SCREEN_NAME = "user_screen_name"
    const val USER_PROFILE_IMAGE_URL = "user_profile_image_url"
    const val USER_BACKGROUND_IMAGE_URL = "user_background_image_url"
    const val USER_IS_VERIFIED = "user_is_verified"
    const val USER_DESCRIPTION = "user_description"

    const val TEXT = "text"
    /**
     * Stored as epoch milliseconds from Date.time and turned back into a Date in map.
     */
    const val TIME = "time"
    const val SOURCE = "source"

    /**
     * Start and end offsets copied from the Status display text range; map passes them through
     * unchanged.
     */
    const val DISPLAY_TEXT_START = "display_text_start"
    const val DISPLAY_TEXT_END = "display_text_end"
    const val RETWEET_COUNT = "retweet_count"
    const val LIKE_COUNT = "like_count"

    /**
     * Defaults to -1 in the schema; map builds a quoted tweet only when the stored id is above 0.
     */
    const val QUOTED_TWEET_ID = "quoted_tweet_id"

    const val IS_RETWEET = "is_retweet"
    /**
     * Of the retweet fields, only RETWEET_USER_ID, RETWEET_TIME and RETWEET_ORIGINAL_ID are table
     * columns. The RETWEETER_ name, image, verified and description values come from the reading
     * query.
     */
    const val RETWEET_USER_ID = "retweet_user_id"
    const val RETWEETER_NAME = "retweeter_name"
    const val RETWEETER_SCREEN_NAME = "retweeter_screen_name"
    const val RETWEETER_PROFILE_IMAGE_URL = "retweeter_profile_image_url"
    const val RETWEETER_BACKGROUND_IMAGE_URL = "retweeter_background_image_url"
    const val RETWEETER_IS_VERIFIED = "retweeter_is_verified"
    const val RETWEETER_DESCRIPTION = "retweeter_description"
    const val RETWEET_TIME = "retweet_time"
    const val RETWEET_ORIGINAL_ID = "retweet_original_id"

    /**
     * The Kotlin name says favorited, but SQL and ContentValues use the string value, so the
     * column is is_liked.
     */
    const val IS_FAVORITED_BY_ME = "is_liked"
    const val IS_RETWEETED_BY_ME = "is_retweeted_by_me"

    const val IN_REPLY_TO_STATUS_ID = "in_reply_to_status_id"
    const val IN_REPLY_TO_USER_SCREEN_NAME = "in_reply_to_user_screen_name"
    const val IN_REPLY_TO_USER_ID = "in_reply_to_user_id"

    /**
     * Both columns hold text produced by the write*Entities helpers, which map parses back with
     * the matching read*Entities helpers.
     */
    const val DISPLAY_ENTITIES = "display_entities"
    const val MEDIA_ENTITIES = "media_entities"

    /**
     * Fills the content columns from a single Status. For a retweet, values passes the retweeted
     * status here, so text, author id, counts, flags and entities all describe the original tweet
     * rather than the wrapper.
     */
    private fun populateValues(s: Status, values: ContentValues) {
        val user = s.user
        values.put(USER_ID, user.id)

        values.put(TEXT, s.text)
        values.put(TIME, s.createdAt.time)
        values.put(SOURCE, s.source)

        values.put(RETWEET_COUNT, s.retweetCount)
        values.put(LIKE_COUNT, s.favoriteCount)

        values.put(DISPLAY_TEXT_START, s.displayTextRangeStart)
        values.put(DISPLAY_TEXT_END, s.displayTextRangeEnd)

        // Booleans are stored as 1 or 0, and map treats only 1 as true.
        values.put(IS_FAVORITED_BY_ME, s.isFavorited)
        values.put(IS_RETWEETED_BY_ME, s.isRetweetedByMe)

        values.put(IN_REPLY_TO_STATUS_ID, s.inReplyToStatusId)
        values.put(IN_REPLY_TO_USER_ID, s.inReplyToUserId)
        values.put(IN_REPLY_TO_USER_SCREEN_NAME, s.inReplyToScreenName)

        values.put(QUOTED_TWEET_ID, s.quotedStatusId)

        // Entities are extracted from the Status and serialised to text in one step, and map
        // reverses this with the read helpers.
        values.put(DISPLAY_ENTITIES, writeDisplayEntities(extractDisplayEntities(s)))
        values.put(MEDIA_ENTITIES, writeMediaEntities(extractMediaEntities(s)))
    }

    /**
     * Builds the full row for a status seen in a given account and column. The three key columns
     * are written first, so each branch only adds content.
     */
    fun values(status: Status, accountId: Long, columnId: Long): ContentValues {
        val values = ContentValues()

        values.put(COLUMN_ID, columnId)
        values.put(ID, status.id)
        values.put(ACCOUNT_ID, accountId)

        values.put(RETWEET_COUNT, status.retweetCount)
        values.put(LIKE_COUNT, status.favoriteCount)

        // For a retweet, the row ID stays the wrapper status id while the content comes from the
        // original. The wrapper's author and creation time become the retweet user id and retweet
        // time. For example, a retweet with id 200 of tweet 100 is stored with ID 200,
        // RETWEET_ORIGINAL_ID 100 and the text of tweet 100.
        if (status.isRetweet) {
            values.put(IS_RETWEET, true)
            values.put(RETWEET_USER_ID, status.user.id)
            values.put(RETWEET_TIME, status.createdAt.time)
            values.put(RETWEET_ORIGINAL_ID, status.retweetedStatus.id)

            // Runs after the counts are put above. A later put on the same key replaces the
            // earlier value, so RETWEET_COUNT and LIKE_COUNT end up holding the retweeted status's
            // numbers.
            populateValues(status.retweetedStatus, values)

        } else {
            // Non-retweets leave the retweet user, time and original id unset, which the schema
            // allows as NULL.
            values.put(IS_RETWEET, false)
            populateValues(status, values)
        }

        return values
    }

    /**
     * Rows are built only from a twitter4j Status together with its account and column ids, and
     * any call to this overload throws UnsupportedOperationException.
     */
    override fun values(item: Tweet): ContentValues {
        throw UnsupportedOperationException()
    }

    /**
     * Counts, display range and core content are NOT NULL, so an insert must supply them as
     * values(status, ...) does. Retweet, reply and entity columns may be NULL.
     */
    override fun onCreate(): String {
        return """
        CREATE TABLE $TABLE_NAME(
            $ID INTEGER NOT NULL,
            $COLUMN_ID INTEGER NOT NULL,
            $ACCOUNT_ID INTEGER NOT NULL,
            $USER_ID INTEGER NOT NULL,
            $TEXT TEXT NOT NULL,
            $TIME INTEGER NOT NULL,
            $SOURCE TEXT NOT NULL,

            $DISPLAY_TEXT_START INTEGER NOT NULL,
            $DISPLAY_TEXT_END INTEGER NOT NULL,
            
            $RETWEET_COUNT INTEGER NOT NULL,
            $LIKE_COUNT INTEGER NOT NULL,

            $QUOTED_TWEET_ID INTEGER DEFAULT -1,

            $IS_RETWEET INTEGER DEFAULT 0,
            $RETWEET_USER_ID INTEGER,
            $RETWEET_TIME INTEGER,
            $RETWEET_ORIGINAL_ID INTEGER,

            $IS_FAVORITED_BY_ME INTEGER DEFAULT 0,
            $IS_RETWEETED_BY_ME INTEGER DEFAULT 0,

            $IN_REPLY_TO_STATUS_ID INTEGER,
            $IN_REPLY_TO_USER_ID INTEGER,
            $IN_REPLY_TO_USER_SCREEN_NAME TEXT,

            $DISPLAY_ENTITIES TEXT,
            $MEDIA_ENTITIES TEXT,

            PRIMARY KEY($ID, $ACCOUNT_ID, $COLUMN_ID)
        )
    """
    }

    /**
     * Steps are chosen by old version only, and newVersion is not consulted. A database below 13
     * gains the two count columns, and a null db does nothing. SQLite needs a default when adding
     * a NOT NULL column, so existing rows read 0 for both counts.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 13) {
            db?.execSQL("ALTER TABLE ${TweetTable.TABLE_NAME} ADD COLUMN ${TweetTable.RETWEET_COUNT} INTEGER NOT NULL DEFAULT 0;")
            db?.execSQL("ALTER TABLE ${TweetTable.TABLE_NAME} ADD COLUMN ${TweetTable.LIKE_COUNT} INTEGER NOT NULL DEFAULT 0;")
        }
    }

    /**
     * Builds a Tweet from the current cursor row. Required text columns throw
     * IllegalArgumentException from requireNotNull when null. Optional columns are looked up with
     * getColumnIndex and fall back to null or false when the column is absent from the result
     * (index -1).
     */
    override fun map(cursor: Cursor): Tweet {
        val userId = cursor.getLong(cursor.getColumnIndex(TweetTable.USER_ID))
        val userName = requireNotNull(cursor.getString(cursor.getColumnIndex(TweetTable.USER_NAME))) { "${TweetTable.USER_NAME} should not be null" }
        val userScreenName = requireNotNull(cursor.getString(cursor.getColumnIndex(TweetTable.USER_SCREEN_NAME))) { "${TweetTable.USER_SCREEN_NAME} should not be null" }
        val userProfileImageUrl = requireNotNull(cursor.getString(cursor.getColumnIndex(TweetTable.USER_PROFILE_IMAGE_URL))) { "${TweetTable.USER_PROFILE_IMAGE_URL} should not be null" }

        val userDescriptionIndex = cursor.getColumnIndex(TweetTable.USER_DESCRIPTION)
        val userDescription = if (userDescriptionIndex > -1) cursor.getString(userDescriptionIndex) else null

        val userBackgroundImageIndex = cursor.getColumnIndex(TweetTable.USER_BACKGROUND_IMAGE_URL)
        val userBackgroundImageUrl = if (userBackgroundImageIndex > -1) cursor.getString(userBackgroundImageIndex) else null

        val userIsVerifiedIndex = cursor.getColumnIndex(TweetTable.USER_IS_VERIFIED)
        // Verified is true only for a stored 1; a missing column or any other value gives false.
        val userIsVerified = userIsVerifiedIndex > -1 && cursor.getInt(userIsVerifiedIndex) == 1

        val user = User(userId, userName, userScreenName, userProfileImageUrl, userDescription, userBackgroundImageUrl, userIsVerified)
        val isRetweetIndex = cursor.getColumnIndex(TweetTable.IS_RETWEET)
        val isRetweet = isRetweetIndex > -1 && cursor.getInt(isRetweetIndex) == 1
        // The retweeter user is read only for retweet rows. Its name, screen name and profile
        // image must then be present and non-null, or requireNotNull throws.
        val retweeterUser = if (isRetweet) {
            val retweetUserId = cursor.getLong(cursor.getColumnIndex(TweetTable.RETWEET_USER_ID))
            val retweetUserName = requireNotNull(cursor.getString(cursor.getColumnIndex(TweetTable.RETWEETER_NAME))) { "${TweetTable.RETWEETER_NAME} should not be null" }
            val retweetUsScreenName = requireNotNull(cursor.getString(cursor.getColumnIndex(TweetTable.RETWEETER_SCREEN_NAME))) { "${TweetTable.RETWEETER_SCREEN_NAME} should not be null" }

            val retweetUserProfileImageUrl = requireNotNull(cursor.getString(cursor.getColumnIndex(TweetTable.RETWEETER_PROFILE_IMAGE_URL))) { "${TweetTable.RETWEETER_PROFILE_IMAGE_URL} should not be null" }

            val retweetUserDescriptionIndex = cursor.getColumnIndex(TweetTable.RETWEETER_DESCRIPTION)
            val retweetUserDescription = if (retweetUserDescriptionIndex > -1) cursor.getString(retweetUserDescriptionIndex) else null

            val retweetUserBackgroundImageIndex = cursor.getColumnIndex(TweetTable.RETWEETER_BACKGROUND_IMAGE_URL)
            val retweetUserBackgroundImageUrl = if (retweetUserBackgroundImageIndex > -1) cursor.getString(retweetUserBackgroundImageIndex) else null

            val retweetUserIsVerifiedIndex = cursor.getColumnIndex(TweetTable.RETWEETER_IS_VERIFIED)
            val retweetUserIsVerified = retweetUserIsVerifiedIndex > -1 && cursor.getInt(retweetUserIsVerifiedIndex) == 1

            User(
                    retweetUserId,
                    retweetUserName,
                    retweetUsScreenName,
                    retweetUserProfileImageUrl,
                    retweetUserDescription,
                    retweetUserBackgroundImageUrl,
                    retweetUserIsVerified)

        } else null

        // A quoted tweet is built only when QUOTED_TWEET_ID is present and above 0 and quoted_text
        // is non-null. With the schema default of -1, quotedTweet becomes null while quotedTweetId
        // still passes -1 on to the Tweet.
        val quotedTweetIdIndex = cursor.getColumnIndex(TweetTable.QUOTED_TWEET_ID)
        val quotedTweetId = if (quotedTweetIdIndex > -1) cursor.getLong(quotedTweetIdIndex) else null

        val quotedTweet: Tweet?
        if (quotedTweetId != null && quotedTweetId > 0) {
            val quotedTextIndex = cursor.getColumnIndex("quoted_${TweetTable.TEXT}")
            val quotedText = if (quotedTextIndex > -1) cursor.getString(quotedTextIndex) else null
            if (quotedText != null) {
                // The quoted tweet takes the outer row's account id, since no quoted_ account
                // column is read.
                val quotedAccountId = cursor.getLong(cursor.getColumnIndex("${TweetTable.ACCOUNT_ID}"))
                val quotedTime = cursor.getLong(cursor.getColumnIndex("quoted_${TweetTable.TIME}"))
                val quotedDate = Date(quotedTime)
                val quotedSource = requireNotNull(cursor.getString(cursor.getColumnIndex("quoted_${TweetTable.SOURCE}"))) { "quoted_${TweetTable.SOURCE} should not be null" }
                val quotedInReplyToStatusId = cursor.getLong(cursor.getColumnIndex("quoted_${TweetTable.IN_REPLY_TO_STATUS_ID}"))

                val quotedDisplayTextStart = cursor.getInt(cursor.getColumnIndex("quoted_${TweetTable.DISPLAY_TEXT_START}"))
                val quotedDisplayTextEnd = cursor.getInt(cursor.getColumnIndex("quoted_${TweetTable.DISPLAY_TEXT_END}"))

                val quotedUserId = cursor.getLong(cursor.getColumnIndex("quoted_${TweetTable.USER_ID}"))
                val quotedUserName = requireNotNull(cursor.getString(cursor.getColumnIndex("quoted_${TweetTable.USER_NAME}"))) { "quoted_${TweetTable.USER_NAME} should not be null" }
                val quotedUserScreenName = requireNotNull(cursor.getString(cursor.getColumnIndex("quoted_${TweetTable.USER_SCREEN_NAME}"))) { "quoted_${TweetTable.USER_SCREEN_NAME} should not be null" }

                val quotedUserProfileImageUrl = requireNotNull(cursor.getString(cursor.getColumnIndex("quoted_${TweetTable.USER_PROFILE_IMAGE_URL}"))) { "quoted_${TweetTable.USER_PROFILE_IMAGE_URL} should not be null" }

                val quotedUserDescriptionIndex = cursor.getColumnIndex("quoted_${TweetTable.USER_DESCRIPTION}")
                val quotedUserDescription = if (quotedUserDescriptionIndex > -1) cursor.getString(quotedUserDescriptionIndex) else null

                val quotedUserBackgroundImageIndex = cursor.getColumnIndex("quoted_${TweetTable.USER_BACKGROUND_IMAGE_URL}")
                val quotedUserBackgroundImageUrl = if (quotedUserBackgroundImageIndex > -1) cursor.getString(quotedUserBackgroundImageIndex) else null

                val quotedUserIsVerifiedIndex = cursor.getColumnIndex("quoted_${TweetTable.USER_IS_VERIFIED}")
                val quotedUserIsVerified = quotedUserIsVerifiedIndex > -1 && cursor.getInt(quotedUserIsVerifiedIndex) == 1

                val quotedUser = User(quotedUserId, quotedUserName, quotedUserScreenName, quotedUserProfileImageUrl, quotedUserDescription, quotedUserBackgroundImageUrl,
                        quotedUserIsVerified)

                val quotedDisplayEntitiesIndex = cursor.getColumnIndex("quoted_${TweetTable.DISPLAY_ENTITIES}")
                val quotedDisplayEntitiesColumn = if (quotedDisplayEntitiesIndex > -1) cursor.getString(quotedDisplayEntitiesIndex) else null
                val quotedDisplayEntities = readDisplayEntities(quotedDisplayEntitiesColumn)

                val quotedMediaEntitiesIndex = cursor.getColumnIndex("quoted_${TweetTable.MEDIA_ENTITIES}")
                val quotedMediaEntitiesColumn = if (quotedMediaEntitiesIndex > -1) cursor.getString(quotedMediaEntitiesIndex) else null
                val quotedMediaEntities = readMediaEntities(quotedMediaEntitiesColumn)

                // The quoted tweet carries only what the quoted_ columns provide. Its favorited,
                // retweeted and retweet flags are false, its reply user fields and retweet data
                // are null, both counts are 0, and it has no nested quoted tweet.
                quotedTweet = Tweet(
                        quotedTweetId,
                        quotedAccountId,
                        quotedUser,
                        quotedText,
                        quotedDate,
                        quotedSource,
                        false,
                        false,
                        quotedInReplyToStatusId,
                        null,
                        null,
                        false,
                        null,
                        null,
                        null,
                        0,
                        0,
                        quotedDisplayEntities,
                        quotedMediaEntities,
                        null,
                        null,
                        quotedDisplayTextStart,
                        quotedDisplayTextEnd)
            } else {
                quotedTweet = null
            }
        } else {
            quotedTweet = null
        }

        val id = cursor.getLong(cursor.getColumnIndex(TweetTable.ID))
        val accountId = cursor.getLong(cursor.getColumnIndex(TweetTable.ACCOUNT_ID))
        val text = requireNotNull(cursor.getString(cursor.getColumnIndex(TweetTable.TEXT))) { "${TweetTable.TEXT} should not be null" }
        val date = Date(cursor.getLong(cursor.getColumnIndex(TweetTable.TIME)))
        val source = requireNotNull(cursor.getString(cursor.getColumnIndex(TweetTable.SOURCE))) { "${TweetTable.SOURCE} should not be null" }

        val isFavoritedByMeIndex = cursor.getColumnIndex(TweetTable.IS_FAVORITED_BY_ME)
        val isFavoritedByMe = isFavoritedByMeIndex > -1 && cursor.getInt(isFavoritedByMeIndex) == 1

        val isRetweetedByMeIndex = cursor.getColumnIndex(TweetTable.IS_RETWEETED_BY_ME)
        val isRetweetedByMe = isRetweetedByMeIndex > -1 && cursor.getInt(isRetweetedByMeIndex) == 1

        val inReplyToStatusId = cursor.getLong(cursor.getColumnIndex(TweetTable.IN_REPLY_TO_STATUS_ID))

        val inReplyToUserScreenNameIndex = cursor.getColumnIndex(TweetTable.IN_REPLY_TO_USER_SCREEN_NAME)
        val inReplyToUserScreenName = if (inReplyToUserScreenNameIndex > -1) cursor.getString(inReplyToUserScreenNameIndex) else null

        val inReplyToUserId = cursor.getLong(cursor.getColumnIndex(TweetTable.IN_REPLY_TO_USER_ID))

        val retweetCount = cursor.getInt(cursor.getColumnIndex(TweetTable.RETWEET_COUNT))
        val likeCount = cursor.getInt(cursor.getColumnIndex(TweetTable.LIKE_COUNT))

        val displayEntitiesIndex = cursor.getColumnIndex(TweetTable.DISPLAY_ENTITIES)
        val displayEntitiesColumn = if (displayEntitiesIndex > -1) cursor.getString(displayEntitiesIndex) else null
        val displayEntities = readDisplayEntities(displayEntitiesColumn)

        val mediaEntitiesIndex = cursor.getColumnIndex(TweetTable.MEDIA_ENTITIES)
        val mediaEntitiesColumn = if (mediaEntitiesIndex > -1) cursor.getString(mediaEntitiesIndex) else null
        val mediaEntities = readMediaEntities(mediaEntitiesColumn)

        // Retweet date and original id are read only for retweet rows and stay null otherwise.
        val retweetDate = if (isRetweet) Date(cursor.getLong(cursor.getColumnIndex(TweetTable.RETWEET_TIME))) else null
        val retweetOriginalId = if (isRetweet) cursor.getLong(cursor.getColumnIndex(TweetTable.RETWEET_ORIGINAL_ID)) else null

        val displayTextStart = cursor.getInt(cursor.getColumnIndex(TweetTable.DISPLAY_TEXT_START))
        val displayTextEnd = cursor.getInt(cursor.getColumnIndex(TweetTable.DISPLAY_TEXT_END))

        // Arguments are positional and must stay in the Tweet constructor's order; likeCount is
        // passed before retweetCount here.
        return Tweet(
                id,
                accountId,
                user,
                text,
                date,
                source,
                isFavoritedByMe,
                isRetweetedByMe,
                inReplyToStatusId,
                inReplyToUserScreenName,
                inReplyToUserId,
                isRetweet,
                retweeterUser,
                retweetDate,
                retweetOriginalId,
                likeCount,
                retweetCount,
                displayEntities,
                mediaEntities,
                quotedTweetId,
                quotedTweet,
                displayTextStart,
                displayTextEnd)
    }

}
