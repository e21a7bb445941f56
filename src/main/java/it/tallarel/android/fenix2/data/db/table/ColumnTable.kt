/*
 * Defines the SQLite schema for the columns table, upgrades older schemas to it and converts rows
 * to and from Column objects. onCreate gives the full current layout, and onUpgrade adds, step by
 * step, the columns that came after a given schema version, so an upgraded database ends up with
 * the same column set. map reads one cursor row into a Column, and values builds the ContentValues
 * for an insert. The type is stored as its enum ordinal, so map and values depend on the order of
 * Column.Type constants staying the same.
 */
package it.tallarel.android.fenix2.data.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import it.tallarel.android.fenix2.data.model.Column

object ColumnTable : BaseTable<Column>() {
    const val TABLE_NAME = "columns"

    const val ID = "id"
    const val ACCOUNT_ID = "account_id"
    const val TYPE = "type"
    const val POSITION = "position"
    const val LAST_READ_ID = "last_read_id"
    const val LAST_MARKED_ID = "last_marked_ID"
    const val LAST_UPDATE = "last_update"
    const val LAST_PRELOADED_MEDIA = "last_preloaded_media"
    const val LIST_ID = "list_id"
    const val QUERY = "query"
    const val LOCATION_ID = "location_id"
    const val LOCATION_NAME = "location_name"

    /* SQL statement that creates columns table */
    override fun onCreate(): String = """
        CREATE TABLE $TABLE_NAME(
            $ID INTEGER PRIMARY KEY AUTOINCREMENT,
            $ACCOUNT_ID INTEGER NOT NULL,
            $TYPE INTEGER NOT NULL,
            $LAST_READ_ID INTEGER DEFAULT NULL,
            $LIST_ID INTEGER DEFAULT NULL,
            $QUERY TEXT DEFAULT NULL,
            $POSITION INTEGER NOT NULL DEFAULT -1,
            $LAST_MARKED_ID INTEGER DEFAULT NULL,
            $LAST_UPDATE INTEGER DEFAULT NULL,
            $LAST_PRELOADED_MEDIA INTEGER DEFAULT NULL,
            $LOCATION_ID INTEGER DEFAULT NULL,
            $LOCATION_NAME TEXT DEFAULT NULL
        )
    """

    /* SQL statement to upgrade database from version {@param oldVersion} to version {@param newVersion} */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // The blocks are not exclusive, so each one whose version test passes runs: upgrading from
        // version 2 runs all four and adds last_marked_ID, last_update, last_preloaded_media and
        // both location columns, while upgrading from version 10 adds only the location columns. A
        // null db skips every statement.
        if (oldVersion < 3) {
            db?.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $LAST_MARKED_ID INTEGER DEFAULT NULL;")
        }

        if (oldVersion < 5) {
            db?.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $LAST_UPDATE INTEGER DEFAULT NULL;")
        }

        if (oldVersion < 10) {
            db?.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $LAST_PRELOADED_MEDIA INTEGER DEFAULT NULL;")
        }

        if (oldVersion < 11) {
            db?.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $LOCATION_ID INTEGER DEFAULT NULL;")
            db?.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $LOCATION_NAME TEXT DEFAULT NULL;")
        }
    }

    /* Generate a mapping between table rows and column object */
    override fun map(cursor: Cursor): Column {
        // Required columns are read straight from getColumnIndex, so the cursor's projection must
        // include them.
        val id: Long = cursor.getLong(cursor.getColumnIndex(ID))
        val accountId: Long = cursor.getLong(cursor.getColumnIndex(ACCOUNT_ID))
        // The stored integer is an index into Column.Type.values(): a stored 2 becomes the third
        // constant, and a value past the last constant throws ArrayIndexOutOfBoundsException.
        val type: Column.Type = cursor.getInt(cursor.getColumnIndex(TYPE)).let { Column.Type.values()[it] }
        val position: Int = cursor.getInt(cursor.getColumnIndex(POSITION))
        // A NULL here still goes through getLong and is not mapped to null; the same holds for
        // last_marked_ID and list_id.
        val lastReadId: Long = cursor.getLong(cursor.getColumnIndex(LAST_READ_ID))
        val lastMarkedId: Long = cursor.getLong(cursor.getColumnIndex(LAST_MARKED_ID))
        // Optional fields are guarded by index > -1, so they become null only when the projection
        // leaves the column out, not when a present column holds NULL.
        val lastPreloadedMedia: Long? = cursor
                .getColumnIndex(LAST_PRELOADED_MEDIA)
                .let { if (it > -1) cursor.getLong(it) else null }
        val listId: Long = cursor.getLong(cursor.getColumnIndex(LIST_ID))
        val query: String? = cursor
                .getColumnIndex(QUERY)
                .let { if (it > -1) cursor.getString(it) else null }
        val locationId: Int? = cursor
                .getColumnIndex(LOCATION_ID)
                .let { if (it > -1) cursor.getInt(it) else null }
        val locationName: String? = cursor
                .getColumnIndex(LOCATION_NAME)
                .let { if (it > -1) cursor.getString(it) else null }
        // Arguments are positional, so their order must match the Column constructor.
        return Column(id, accountId, type, position, lastReadId, lastMarkedId, lastPreloadedMedia, listId, query, locationId, locationName)
    }

    /* Content values to insert in the table*/
    override fun values(item: Column): ContentValues = ContentValues().apply {
        // Neither id nor last_update is put, so an insert leaves id to AUTOINCREMENT and
        // last_update to its NULL default.
        put(ACCOUNT_ID, item.accountId)
        // Stored as the ordinal, which map turns back into a constant by index.
        put(TYPE, item.type.ordinal)
        put(LAST_READ_ID, item.lastReadId)
        put(LAST_MARKED_ID, item.lastMarkedId)
        put(LAST_PRELOADED_MEDIA, item.lastPreloaded)
        put(LIST_ID, item.listId)
        put(QUERY, item.query)
        put(POSITION, item.position)
        put(LOCATION_ID, item.locationId)
        put(LOCATION_NAME, item.locationName)
    }
}
