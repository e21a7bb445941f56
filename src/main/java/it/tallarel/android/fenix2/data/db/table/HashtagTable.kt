/*
 * Stores distinct hashtag strings in one table. values writes the text, and map reads it back,
 * failing if it is NULL.
 */
package it.tallarel.android.fenix2.data.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

object HashtagTable : BaseTable<String>() {
    override fun onCreate(): String {
        // The UNIQUE nocase collation makes "Kotlin" and "kotlin" conflict, so only one of them
        // can be stored.
        return """
        CREATE TABLE $TABLE_NAME(
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            hashtag TEXT NOT NULL UNIQUE collate nocase
        )
    """
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // The table is only created when upgrading from a version before 9.
        if (oldVersion < 9) {
            db?.execSQL(onCreate())
        }
    }

    override fun values(item: String): ContentValues {
        val values = ContentValues()
        values.put(HASHTAG, item)
        return values
    }

    override fun map(cursor: Cursor): String {
        return requireNotNull(cursor.getString(cursor.getColumnIndex(HASHTAG))) { "$HASHTAG should not be null" }
    }

    const val TABLE_NAME = "hashtags"
    const val ID = "id"
    const val HASHTAG = "hashtag"
}
