/*
 * Stores Twitter lists per account. values turns a TwitterList into a row, onCreate gives the
 * table layout, and map rebuilds the model from a cursor row.
 */
package it.tallarel.android.fenix2.data.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import it.tallarel.android.fenix2.data.model.TwitterList

object TwitterListTable : BaseTable<TwitterList>() {
    const val TABLE_NAME = "twitter_list"

    const val ID = "id"
    const val ACCOUNT_ID = "account_id"
    const val NAME = "name"
    const val DESCRIPTION = "description"

    override fun values(item: TwitterList): ContentValues {
        val values = ContentValues()
        values.put(ID, item.id)
        values.put(ACCOUNT_ID, item.accountId)
        values.put(NAME, item.name)
        values.put(DESCRIPTION, item.description)

        return values
    }

    /**
     * ID alone is the primary key, so inserting the same list id again conflicts even under a
     * different account.
     */
    override fun onCreate(): String {
        return """
        CREATE TABLE $TABLE_NAME(
            $ID INTEGER PRIMARY KEY,
            $ACCOUNT_ID INTEGER NOT NULL,
            $NAME TEXT,
            $DESCRIPTION TEXT DEFAULT NULL
        )
    """
    }

    /**
     * Does nothing for any version change.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {}

    /**
     * Name and description must both be non-null in the row; if either is NULL, requireNotNull
     * throws IllegalArgumentException.
     */
    override fun map(cursor: Cursor): TwitterList {
        val id = cursor.getLong(cursor.getColumnIndex(ID))
        val accountId = cursor.getLong(cursor.getColumnIndex(ACCOUNT_ID))
        val name = requireNotNull(cursor.getString(cursor.getColumnIndex(NAME))) { "$NAME should not be null" }
        val description = requireNotNull(cursor.getString(cursor.getColumnIndex(DESCRIPTION))) { "$DESCRIPTION should not be null" }
        return TwitterList(id, accountId, name, description)
    }

}
