/*
 * Stores direct messages in the dms table, keyed by message id together with account id, so each
 * account can hold its own copy of the same message. Rows are written from twitter4j messages
 * through values(accountId, message). That overload decides whether a message is SENT or RECEIVED
 * and stores the other party as user_id. The overload that takes the model always throws. map
 * rebuilds a DirectMessage and its User from a cursor. That cursor must also carry user_name,
 * user_screen_name and user_profile_image_url, which this table does not define, so the query has
 * to supply them. Display and media entities are kept as serialized text.
 */
package it.tallarel.android.fenix2.data.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import it.tallarel.android.fenix2.data.model.DirectMessage
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.tweet.entities.display.extractDisplayEntities
import it.tallarel.android.fenix2.tweet.entities.display.readDisplayEntities
import it.tallarel.android.fenix2.tweet.entities.display.writeDisplayEntities
import it.tallarel.android.fenix2.tweet.entities.media.extractMediaEntities
import it.tallarel.android.fenix2.tweet.entities.media.readMediaEntities
import it.tallarel.android.fenix2.tweet.entities.media.writeMediaEntities

import java.util.Date

object DirectMessageTable : BaseTable<DirectMessage>() {
    const val TABLE_NAME = "dms"

    const val ID = "id"
    const val ACCOUNT_ID = "account_id"
    const val TEXT = "text"
    const val TIME = "time"
    const val USER_ID = "user_id"
    const val TYPE = "type"
    const val UNREAD = "unread"
    const val DISPLAY_ENTITIES = "display_entities"
    const val MEDIA_ENTITIES = "media_entities"

    const val USER_NAME = "user_name"
    const val USER_SCREEN_NAME = "user_screen_name"
    const val USER_PROFILE_IMAGE_URL = "user_profile_image_url"
    const val USER_DESCRIPTION = "user_description"
    const val USER_BACKGROUND_IMAGE_URL = "user_background_image_url"
    const val USER_IS_VERIFIED = "user_is_verified"

    override fun onCreate(): String = """
        CREATE TABLE $TABLE_NAME(
            $ID INTEGER NOT NULL,
            $ACCOUNT_ID INTEGER NOT NULL,
            $TEXT TEXT NOT NULL,
            $TIME INTEGER NOT NULL,
            $USER_ID INTEGER NOT NULL,
            $TYPE TEXT NOT NULL,
            $UNREAD INTEGER DEFAULT 1,

            $DISPLAY_ENTITIES TEXT DEFAULT NULL,
            $MEDIA_ENTITIES TEXT DEFAULT NULL,

            PRIMARY KEY($ID, $ACCOUNT_ID)
        )
    """

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // Upgrading from a version before 2 adds both entity columns, which a fresh install gets
        // from onCreate.
        if (oldVersion < 2) {
            db?.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $DISPLAY_ENTITIES TEXT DEFAULT NULL;")
            db?.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $MEDIA_ENTITIES TEXT DEFAULT NULL;")
        }
    }

    override fun map(cursor: Cursor): DirectMessage {
        // The user's name, screen name and profile image URL are required: a NULL in any of them
        // throws IllegalArgumentException. Description and background URL become null when the
        // projection lacks them, and verified is true only when its column is present and holds 1.
        val user: User = User(cursor.getLong(cursor.getColumnIndex(USER_ID)),
                cursor.getString(cursor.getColumnIndex(USER_NAME))
                        ?: throw IllegalArgumentException("$USER_NAME should not be null"),
                cursor.getString(cursor.getColumnIndex(USER_SCREEN_NAME))
                        ?: throw IllegalArgumentException("$USER_SCREEN_NAME should not be null"),
                cursor.getString(cursor.getColumnIndex(USER_PROFILE_IMAGE_URL))
                        ?: throw IllegalArgumentException("$USER_PROFILE_IMAGE_URL should not be null"),
                cursor
                        .getColumnIndex(USER_DESCRIPTION)
                        .let { if (it > -1) cursor.getString(it) else null },
                cursor
                        .getColumnIndex(USER_BACKGROUND_IMAGE_URL)
                        .let { if (it > -1) cursor.getString(it) else null },
                cursor
                        .getColumnIndex(USER_IS_VERIFIED)
                        .let { it > -1 && cursor.getInt(it) == 1 }
        )

        // Time is rebuilt from epoch milliseconds, and type goes through
        // DirectMessage.Type.valueOf, which throws IllegalArgumentException for a stored name
        // matching no constant. The entity strings are handed to the read helpers even when null.
        return DirectMessage(cursor.getLong(cursor.getColumnIndex(ID)),
                cursor.getLong(cursor.getColumnIndex(ACCOUNT_ID)),
                cursor.getString(cursor.getColumnIndex(TEXT))
                        ?: throw IllegalArgumentException("$TEXT should not be null"),
                cursor.getLong(cursor.getColumnIndex(TIME)).let { Date(it) },
                (cursor.getString(cursor.getColumnIndex(TYPE))
                        ?: throw IllegalArgumentException("$TYPE should not be null"))
                        .let { DirectMessage.Type.valueOf(it) },
                user,
                cursor
                        .getColumnIndex(DISPLAY_ENTITIES)
                        .let { if (it > -1) cursor.getString(it) else null }
                        .let { readDisplayEntities(it) },
                cursor
                        .getColumnIndex(MEDIA_ENTITIES)
                        .let { if (it > -1) cursor.getString(it) else null }
                        .let { readMediaEntities(it) }
        )
    }

    /**
     * Rows are built only from twitter4j messages, through the overload below.
     */
    override fun values(item: DirectMessage): ContentValues {
        throw UnsupportedOperationException()
    }

    /**
     * Builds the ContentValues for one twitter4j message as seen from the given account.
     */
    fun values(accountId: Long, message: twitter4j.DirectMessage): ContentValues = ContentValues().apply {
        put(ID, message.id)
        put(ACCOUNT_ID, accountId)
        put(TEXT, message.text)
        // Stored as epoch milliseconds, matching the Date(it) rebuild in map.
        put(TIME, message.createdAt.time)
        // With account 42, a message from 42 to 7 is stored with user_id 7 and type SENT, and a
        // message from 7 to 42 is stored with user_id 7 and type RECEIVED. Either way, user_id
        // names the other party.
        if (message.senderId == accountId) {
            put(USER_ID, message.recipientId)
            put(TYPE, DirectMessage.Type.SENT.name)
        } else {
            put(USER_ID, message.senderId)
            put(TYPE, DirectMessage.Type.RECEIVED.name)
        }

        // unread is not put, so a new row takes the column default of 1.
        put(DISPLAY_ENTITIES, writeDisplayEntities(extractDisplayEntities(message)))
        put(MEDIA_ENTITIES, writeMediaEntities(extractMediaEntities(message)))
    }

}
