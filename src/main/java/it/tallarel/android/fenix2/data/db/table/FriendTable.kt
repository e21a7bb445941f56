/*
 * Stores users per account along with their follow flags. values(accountId, u) writes every
 * column, and the generic values throws because the account id is required. map insists on id,
 * name, screen name and image URL, while the other columns are optional and fall back to defaults.
 * This lets map also read cursors that were built without those columns.
 */
package it.tallarel.android.fenix2.data.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import it.tallarel.android.fenix2.data.model.User

object FriendTable : BaseTable<User>() {

    override fun onCreate(): String {
        return """
        CREATE TABLE $TABLE_NAME(
            id INTEGER NOT NULL,
            $ACCOUNT_ID INTEGER NOT NULL,
            name TEXT NOT NULL,
            screen_name TEXT NOT NULL,
            profile_image_url TEXT NOT NULL,
            description TEXT,
            background_image_url TEXT,
            is_verified INTEGER DEFAULT 0,
            is_followed INTEGER DEFAULT 0,
            is_follower INTEGER DEFAULT 0,

            PRIMARY KEY(id, account_id)
        )
    """
    }

    /**
     * No migrations are defined for this table.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }

    override fun map(cursor: Cursor): User {
        val id = cursor.getLong(cursor.getColumnIndex(ID))
        // requireNotNull throws IllegalArgumentException with the given message when the column is
        // NULL.
        val name = requireNotNull(cursor.getString(cursor.getColumnIndex(NAME))) { "$NAME should not be null" }
        val screenName = requireNotNull(cursor.getString(cursor.getColumnIndex(SCREEN_NAME))) { "$SCREEN_NAME should not be null" }
        val imageUrl = requireNotNull(cursor.getString(cursor.getColumnIndex(PROFILE_IMAGE_URL))) { "$PROFILE_IMAGE_URL should not be null" }
        // These defaults are kept when the matching column is not in the cursor.
        var description: String? = null
        var bgImage: String? = null
        var isVerified = false
        var isFollowed = false
        var isFollower = false

        // These columns may be missing from the cursor, so check before reading

        (cursor.getColumnIndex(DESCRIPTION)).let {
            // getColumnIndex returns -1 for an absent column, so only a non-negative index is
            // read.
            if (it > -1) {
                description = cursor.getString(it)
            }
        }

        (cursor.getColumnIndex(BACKGROUND_IMAGE_URL)).let {
            if (it > -1) {
                bgImage = cursor.getString(it)
            }
        }

        (cursor.getColumnIndex(IS_VERIFIED)).let {
            if (it > -1) {
                // Only a stored value of exactly 1 counts as true, so 0 or any other number gives
                // false.
                isVerified = cursor.getInt(it) == 1
            }
        }

        (cursor.getColumnIndex(IS_FOLLOWED)).let {
            if (it > -1) {
                isFollowed = cursor.getInt(it) == 1
            }
        }

        (cursor.getColumnIndex(IS_FOLLOWER)).let {
            if (it > -1) {
                isFollower = cursor.getInt(it) == 1
            }
        }

        // isFollower is passed before isFollowed, and this order must match User's constructor.
        return User(id, name, screenName, imageUrl, description, bgImage, isVerified, isFollower, isFollowed)
    }

    override fun values(item: User) = throw UnsupportedOperationException()

    /**
     * A null description or background image is stored as NULL, and the three flags are written as
     * Booleans.
     */
    fun values(accountId: Long, u: User): ContentValues {
        val values = ContentValues()
        values.put(ID, u.id)
        values.put(ACCOUNT_ID, accountId)
        values.put(NAME, u.name)
        values.put(SCREEN_NAME, u.screenName)
        values.put(PROFILE_IMAGE_URL, u.profileImageUrl)
        values.put(DESCRIPTION, u.description)
        values.put(BACKGROUND_IMAGE_URL, u.backgroundImage)
        values.put(IS_VERIFIED, u.isVerified)
        values.put(IS_FOLLOWED, u.isFollowed)
        values.put(IS_FOLLOWER, u.isFollower)

        return values
    }

    const val TABLE_NAME = "friends"
    const val ID = "id"
    const val ACCOUNT_ID = "account_id"
    const val NAME = "name"
    const val SCREEN_NAME = "screen_name"
    const val PROFILE_IMAGE_URL = "profile_image_url"
    const val DESCRIPTION = "description"
    const val BACKGROUND_IMAGE_URL = "background_image_url"
    const val IS_VERIFIED = "is_verified"
    const val IS_FOLLOWED = "is_followed"
    const val IS_FOLLOWER = "is_follower"
}
