/*
 * Stores the users blocked by each account and maps rows back to User objects. A composite primary
 * key of user id and account id lets the same user be blocked from several accounts while each
 * pair appears only once. The account id lives only in the row, not in User, which is why writes
 * go through the two-argument values.
 */
package it.tallarel.android.fenix2.data.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import it.tallarel.android.fenix2.data.model.User

object BlockedUserTable : BaseTable<User>() {

    const val TABLE_NAME = "blocked_users"

    const val ID = "id"
    const val ACCOUNT_ID = "account_id"
    const val NAME = "name"
    const val SCREEN_NAME = "screen_name"
    const val PROFILE_IMAGE_URL = "profile_image_url"
    const val BACKGROUND_IMAGE_URL = "background_image_url"

    override fun onCreate() = """
        CREATE TABLE $TABLE_NAME(
            $ID INTEGER NOT NULL,
            $ACCOUNT_ID INTEGER NOT NULL,
            $NAME TEXT NOT NULL,
            $SCREEN_NAME TEXT NOT NULL,
            $PROFILE_IMAGE_URL TEXT NOT NULL,
            $BACKGROUND_IMAGE_URL TEXT,

            PRIMARY KEY($ID, $ACCOUNT_ID)
        )
    """

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {}

    /**
     * Description and verified status are not stored, so mapped users always have a null
     * description and a false isVerified. The background image is null when the column is null or
     * absent from the cursor.
     */
    override fun map(cursor: Cursor): User {
        val id = cursor.getLong(cursor.getColumnIndex(ID))
        val name = requireNotNull(cursor.getString(cursor.getColumnIndex(NAME))) { "$NAME should not be null" }
        val screenName = requireNotNull(cursor.getString(cursor.getColumnIndex(SCREEN_NAME))) { "$SCREEN_NAME should not be null" }
        val profileImageUrl = requireNotNull(cursor.getString(cursor.getColumnIndex(PROFILE_IMAGE_URL))) { "$PROFILE_IMAGE_URL should not be null" }

        val bgImageIndex = cursor.getColumnIndex(BACKGROUND_IMAGE_URL)
        val bgImage = if (bgImageIndex > -1) {
            cursor.getString(bgImageIndex)
        } else null

        return User(
            id = id,
            name = name,
            screenName = screenName,
            profileImageUrl = profileImageUrl,
            description = null,
            backgroundImage = bgImage,
            isVerified = false
        )
    }

    // Rows are keyed by account, so values(accountId, item) must be used instead
    override fun values(item: User): ContentValues = throw UnsupportedOperationException()

    /**
     * Builds a row for the given account; e.g. user 42 blocked from account 7 becomes key (42, 7).
     */
    fun values(accountId: Long, item: User) = ContentValues().also { values ->
        values.put(ID, item.id)
        values.put(ACCOUNT_ID, accountId)
        values.put(NAME, item.name)
        values.put(SCREEN_NAME, item.screenName)
        values.put(PROFILE_IMAGE_URL, item.profileImageUrl)
        values.put(BACKGROUND_IMAGE_URL, item.backgroundImage)
    }

}
