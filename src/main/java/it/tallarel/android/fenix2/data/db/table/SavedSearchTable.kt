/*
 * Persists saved search queries together with the account they belong to. values writes all three
 * fields and map reads them back into a SavedSearch.
 */
package it.tallarel.android.fenix2.data.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import it.tallarel.android.fenix2.data.model.SavedSearch

object SavedSearchTable : BaseTable<SavedSearch>() {

    const val TABLE_NAME = "saved_searches"
    const val ID = "id"
    const val ACCOUNT_ID = "account_id"
    const val QUERY = "query"

    override fun onCreate(): String = """
        CREATE TABLE saved_searches(
            $ID INTEGER PRIMARY KEY,
            $ACCOUNT_ID INTEGER NOT NULL,
            $QUERY TEXT
        )
    """

    /**
     * Nothing is migrated, so the schema stays as onCreate defines it.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }

    /**
     * The query column allows NULL, but mapping rejects a NULL query with
     * IllegalArgumentException.
     */
    override fun map(cursor: Cursor): SavedSearch {
        return SavedSearch(
            cursor.getLong(cursor.getColumnIndex(ID)),
            cursor.getLong(cursor.getColumnIndex(ACCOUNT_ID)),
            cursor.getString(cursor.getColumnIndex(QUERY))
                ?: throw IllegalArgumentException("$QUERY should not be null")
        )
    }

    override fun values(item: SavedSearch): ContentValues {
        return ContentValues().apply {
            put(ID, item.id)
            put(ACCOUNT_ID, item.accountId)
            put(QUERY, item.query)
        }
    }
}
