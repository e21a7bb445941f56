/*
 * Stores trend names for each location and reads them back as plain strings.
 */
package it.tallarel.android.fenix2.data.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import twitter4j.Trend

/**
 * Table for trends
 */
object TrendTable : BaseTable<String>() {

    const val TABLE_NAME = "trends"
    const val ID = "id"
    const val NAME = "name"
    const val LOCATION = "location"

    /**
     * The unique pair uses case-insensitive name matching, so "News" and "news" at the same
     * location clash. A location of -1 applies when none is given.
     */
    override fun onCreate(): String = """
        CREATE TABLE $TABLE_NAME(
            $ID INTEGER PRIMARY KEY AUTOINCREMENT,
            $NAME TEXT NOT NULL collate nocase,
            $LOCATION INTEGER NOT NULL DEFAULT -1,

            UNIQUE($NAME, $LOCATION)
        )
    """

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // Databases below version 11 have no trends table, so the full create statement is run.
        if (oldVersion < 11) {
            db?.execSQL(onCreate())
        }
    }

    override fun map(cursor: Cursor): String {
        return cursor.getString(cursor.getColumnIndex(NAME))
            ?: throw IllegalArgumentException("$NAME should not be null")
    }

    override fun values(item: String): ContentValues {
        throw UnsupportedOperationException()
    }

    /**
     * The id column is omitted, so AUTOINCREMENT assigns it on insert. Only the trend's name is
     * kept from the Trend object.
     */
    fun values(trend: Trend, location: Int): ContentValues {
        return ContentValues().apply {
            put(NAME, trend.name)
            put(LOCATION, location)
        }
    }
}
