/*
 * Converts User objects to and from rows of the SQLite users table. onCreate gives the table's
 * schema, values turns a User into ContentValues for writing, and map rebuilds a User from the
 * cursor's current row. All three use the same column-name constants, so changing a constant
 * changes the schema, the writes and the reads together.
 */
package it.tallarel.android.fenix2.data.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import it.tallarel.android.fenix2.data.model.User

object UserTable : BaseTable<User>() {
    const val TABLE_NAME = "users"
    const val ID = "id"
    const val NAME = "name"
    const val SCREEN_NAME = "screen_name"
    const val PROFILE_IMAGE_URL = "profile_image_url"
    const val DESCRIPTION = "description"
    const val BACKGROUND_IMAGE_URL = "background_image_url"
    const val IS_VERIFIED = "is_verified"

    /**
     * ID is an INTEGER PRIMARY KEY, so SQLite uses it as the rowid and a second row with the same
     * user id conflicts instead of being added.
     */
    override fun onCreate(): String = """
        CREATE TABLE $TABLE_NAME(
            $ID INTEGER PRIMARY KEY,
            $NAME TEXT NOT NULL,
            $SCREEN_NAME TEXT NOT NULL,
            $PROFILE_IMAGE_URL TEXT NOT NULL,
            $DESCRIPTION TEXT,
            $BACKGROUND_IMAGE_URL TEXT,
            $IS_VERIFIED INTEGER DEFAULT 0
        )
    """

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }

    override fun values(u: User): ContentValues = ContentValues().apply {
            put(ID,u.id)
            put(NAME,u.name)
            put(SCREEN_NAME,u.screenName)
            put(PROFILE_IMAGE_URL,u.profileImageUrl)
            put(DESCRIPTION,u.description)
            put(BACKGROUND_IMAGE_URL,u.backgroundImage)
            // Android binds the Boolean as 1 or 0, which is why map treats only 1 as verified.
            put(IS_VERIFIED,u.isVerified)
    }

    override fun map(cursor: Cursor): User {
        // The first four columns are required: a NULL value fails requireNotNull with the given
        // message instead of producing a half-built User.
        val id = cursor.getLong(cursor.getColumnIndex(ID))
        val name = requireNotNull(cursor.getString(cursor.getColumnIndex(NAME))) { "$NAME should not be null" }
        val screen = requireNotNull(cursor.getString(cursor.getColumnIndex(SCREEN_NAME))) { "$SCREEN_NAME should not be null" }
        val avatar = requireNotNull(cursor.getString(cursor.getColumnIndex(PROFILE_IMAGE_URL))) { "$PROFILE_IMAGE_URL should not be null" }
        // The optional columns may be left out of the query's projection; getColumnIndex then
        // returns -1 and the field becomes null instead of throwing.
        val descriptionIndex = cursor.getColumnIndex(DESCRIPTION)
        val description = if(descriptionIndex>-1) cursor.getString(descriptionIndex) else null
        val backgroundImageIndex = cursor.getColumnIndex(BACKGROUND_IMAGE_URL)
        val backgroundImage = if(backgroundImageIndex>-1) cursor.getString(backgroundImageIndex) else null
        val isVerifiedIndex = cursor.getColumnIndex(IS_VERIFIED)
        // The result is false when the column is missing or holds anything other than 1.
        val isVerified = isVerifiedIndex>-1 && cursor.getInt(isVerifiedIndex) == 1
        return User(id,name,screen,avatar, description, backgroundImage, isVerified)
    }

}
