/*
 * Stores user-defined filters in one table, recording the Filter subtype's simple class name in
 * type and its payload in value. values writes that pair, and map picks the subtype again by
 * comparing the stored name. Renaming a Filter subclass would therefore stop existing rows from
 * being read.
 */
package it.tallarel.android.fenix2.data.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import it.tallarel.android.fenix2.filters.Filter

object FilterTable : BaseTable<Filter>() {

    override fun map(cursor: Cursor): Filter {
        val id = cursor.getLong(cursor.getColumnIndex(ID))
        val value = requireNotNull(cursor.getString(cursor.getColumnIndex(VALUE))) { "$VALUE should not be null" }
        val type = requireNotNull(cursor.getString(cursor.getColumnIndex(TYPE))) { "$TYPE should not be null" }

        // Any type string that matches no known subtype throws UnsupportedOperationException.
        return when (type) {
            Filter.Keyword::class.java.simpleName -> Filter.Keyword(id, value)
            Filter.Hashtag::class.java.simpleName -> Filter.Hashtag(id, value)
            Filter.User::class.java.simpleName -> {
                val label = requireNotNull(cursor.getString(cursor.getColumnIndex(LABEL))) { "$LABEL should not be null" }
                // For user filters, value holds the numeric user id as text, so toLong throws
                // NumberFormatException on non-numeric text. Only user filters require a non-null
                // label.
                Filter.User(id, value.toLong(), label)
            }
            Filter.Client::class.java.simpleName -> Filter.Client(id, value)
            else -> throw UnsupportedOperationException("Invalid filter type $type")
        }
    }

    /**
     * No migrations are defined for this table.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }

    override fun onCreate(): String {
        // UNIQUE (type, value) rejects a second filter of the same kind with the same value. The
        // same text is still allowed as both a keyword and a hashtag.
        return """
        CREATE TABLE $TABLE_NAME(
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            type TEXT NOT NULL,
            value TEXT NOT NULL,
            label TEXT DEFAULT NULL,
    
            CONSTRAINT unique_filter_per_type UNIQUE (type, value)
        )
    """
    }

    override fun values(item: Filter): ContentValues {
        val values = ContentValues()
        // An id below 0 is left out so AUTOINCREMENT assigns one. An id of 0 or more is written as
        // is and targets that row.
        if (item.id >= 0) {
            values.put(ID, item.id)
        }
        values.put(TYPE, item.javaClass.simpleName)
        when {
            item is Filter.Keyword -> values.put(VALUE, item.keyword)
            item is Filter.Hashtag -> values.put(VALUE, item.hashtag)
            item is Filter.Client -> values.put(VALUE, item.client)
            item is Filter.User -> {
                values.put(VALUE, item.userId.toString())
                values.put(LABEL, item.userScreenName)
            }
        }
        return values
    }

    const val TABLE_NAME = "filters"
    const val ID = "id"
    const val TYPE = "type"
    const val VALUE = "value"
    const val LABEL = "label"
}
