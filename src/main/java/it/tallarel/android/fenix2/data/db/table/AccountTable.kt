/*
 * Maps signed-in accounts between the accounts SQLite table and Account objects. The column-name
 * constants are shared by the CREATE statement, map and values, so renaming one changes all three
 * at once. values turns an Account into a row, storing the joined Date as epoch milliseconds. map
 * reverses that, reading each column by name rather than position, so the cursor's column order
 * does not matter.
 */
package it.tallarel.android.fenix2.data.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import it.tallarel.android.fenix2.data.model.Account

import java.util.Date

object AccountTable : BaseTable<Account>() {

    const val TABLE_NAME = "accounts"

    /**
     * ID is declared INTEGER PRIMARY KEY, so it is the SQLite rowid; values supplies it from the
     * Account rather than letting SQLite assign one.
     */
    const val ID = "id"
    const val ACCESS_TOKEN = "access_token"
    const val ACCESS_TOKEN_SECRET = "access_token_secret"

    const val NAME = "name"
    const val SCREEN_NAME = "screen_name"
    const val PROFILE_IMAGE_URL = "profile_image_url"
    const val PROFILE_BACKGROUND_URL = "profile_background_url"

    const val DESCRIPTION = "description"
    const val IS_VERIFIED = "is_verified"

    const val LOCATION = "location"
    const val WEBSITE = "website"
    const val JOINED = "joined"

    /**
     * Returns the DDL only; BaseTable.create logs and executes it. Only the token, name, screen
     * name and profile image columns are NOT NULL.
     */
    override fun onCreate() =
        """
        CREATE TABLE $TABLE_NAME(
            $ID INTEGER PRIMARY KEY,
            $ACCESS_TOKEN TEXT NOT NULL,
            $ACCESS_TOKEN_SECRET TEXT NOT NULL,
            $NAME TEXT NOT NULL,
            $SCREEN_NAME TEXT NOT NULL,
            $PROFILE_IMAGE_URL TEXT NOT NULL,
            $PROFILE_BACKGROUND_URL TEXT,
            $DESCRIPTION TEXT DEFAULT NULL,
            $IS_VERIFIED INTEGER DEFAULT 0,
            $LOCATION TEXT DEFAULT NULL,
            $WEBSITE TEXT DEFAULT NULL,
            $JOINED INTEGER
        )
    """

    /**
     * Left empty, so a version change alters nothing in this table.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Any column read through requireNotNull must be present in the cursor and non-null, otherwise
     * an exception ends the mapping. The background URL and verified flag instead fall back to
     * null and false when their column is absent, since getColumnIndex returns -1 for a missing
     * name.
     */
    override fun map(cursor: Cursor): Account {
        val id = cursor.getLong(cursor.getColumnIndex(ID))

        val name = requireNotNull(cursor.getString(cursor.getColumnIndex(NAME))) { "$NAME should not be null" }
        val screenName = requireNotNull(cursor.getString(cursor.getColumnIndex(SCREEN_NAME))) { "$SCREEN_NAME should not be null" }
        val profileImageUrl = requireNotNull(cursor.getString(cursor.getColumnIndex(PROFILE_IMAGE_URL))) { "$PROFILE_IMAGE_URL should not be null" }
        val backgroundUrl = cursor.getColumnIndex(PROFILE_BACKGROUND_URL).let { index ->
            if (index > -1) cursor.getString(index) else null
        }

        val accessToken = requireNotNull(cursor.getString(cursor.getColumnIndex(ACCESS_TOKEN))) { "$ACCESS_TOKEN should not be null" }
        val accessTokenSecret = requireNotNull(cursor.getString(cursor.getColumnIndex(ACCESS_TOKEN_SECRET))) { "$ACCESS_TOKEN_SECRET should not be null" }

        // Only a stored value of exactly 1 counts as verified; 0, any other number or a missing
        // column gives false.
        val isVerified = cursor.getColumnIndex(IS_VERIFIED).let { index ->
            index > -1 && cursor.getInt(index) == 1
        }
        // The stored long is read back as epoch milliseconds, the same value values writes from
        // joined.time.
        val joined = cursor.getLong(cursor.getColumnIndex(JOINED)).let(::Date)
        val description = requireNotNull(cursor.getString(cursor.getColumnIndex(DESCRIPTION))) { "$DESCRIPTION should not be null" }
        val location = requireNotNull(cursor.getString(cursor.getColumnIndex(LOCATION))) { "$LOCATION should not be null" }
        val website = requireNotNull(cursor.getString(cursor.getColumnIndex(WEBSITE))) { "$WEBSITE should not be null" }

        return Account(
            id = id,
            name = name,
            screenName = screenName,
            profileImageUrl = profileImageUrl,
            backgroundUrl = backgroundUrl,
            accessToken = accessToken,
            accessTokenSecret = accessTokenSecret,
            isVerified = isVerified,
            joined = joined,
            description = description,
            location = location,
            website = website
        )
    }

    override fun values(item: Account): ContentValues {
        val values = ContentValues()

        values.put(ID, item.id)
        values.put(NAME, item.name)
        values.put(SCREEN_NAME, item.screenName)
        values.put(PROFILE_IMAGE_URL, item.profileImageUrl)
        values.put(PROFILE_BACKGROUND_URL, item.backgroundUrl)

        values.put(ACCESS_TOKEN, item.accessToken)
        values.put(ACCESS_TOKEN_SECRET, item.accessTokenSecret)
        values.put(DESCRIPTION, item.description)

        // The Boolean is bound as 1 or 0, which matches the == 1 test in map.
        values.put(IS_VERIFIED, item.isVerified)
        values.put(LOCATION, item.location)
        values.put(WEBSITE, item.website)
        values.put(JOINED, item.joined.time)

        return values
    }
}
