/*
 * Stores each account's columns in the "columns" table through a BriteDatabase. Reads come in two
 * forms: reactive queries that emit again when the table changes, and "Immediate" reads that query
 * a cursor once and close it. An integer position orders the columns. addColumn appends after the
 * highest position, initDefaultColumns seeds fixed positions, and updatePositions renumbers the
 * columns from a list's order. removeColumn deletes a column and its tweets, then renumbers the
 * columns that remain, all in one transaction.
 */
package it.tallarel.android.fenix2.data.store

import android.content.ContentValues
import android.content.Context
import it.tallarel.android.fenix2.appwidget.updateUnreadWidgets
import it.tallarel.android.fenix2.data.db.table.ColumnTable
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column
import com.squareup.sqlbrite.BriteDatabase
import rx.Observable
import java.util.Date

class ColumnsStore(db: BriteDatabase, context: Context) : BaseStore(db) {

    /**
     * The application context is kept so the store never holds an Activity; only
     * updateUnreadWidgets uses it.
     */
    private val context = context.applicationContext

    /**
     * The maximum is taken over every row in the table, not only one account's rows, so the result
     * can come from another account's columns.
     */
    private fun getLastPosition(): Int? {
        val cursor = db.query(SELECT_LAST_POSITION)
        val result = if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getInt(0) else null
        cursor.close()
        return result
    }

    fun addColumn(column: Column): Long {
        val values = ColumnTable.values(column)
        // MAX over a table with no rows still returns one row, holding NULL. The fallback of 0
        // covers both that NULL and the case where no row comes back.
        val lastPosition = getLastPosition()?.plus(1) ?: 0
        // Example: existing positions 0 to 3 give MAX 3, so the new column gets position 4.
        values.put("position", lastPosition)
        return db.insert("columns", values)
    }

    /**
     * Emits the account's columns in position order, and emits again whenever this BriteDatabase
     * reports a change to "columns".
     */
    fun get(accountId: Long): Observable<List<Column>> = db
            .createQuery("columns", SELECT_ALL, accountId.toString())
            .mapToList(ColumnTable::map)

    fun getColumn(columnId: Long): Observable<Column> = db
            .createQuery("columns", SELECT_ONE, columnId.toString())
            .mapToOne(ColumnTable::map)

    /**
     * Reads once without subscribing, and returns null when no row has that id.
     */
    fun getColumnImmediate(columnId: Long): Column? {
        val cursor = db.query(SELECT_ONE, columnId.toString())
        val column = if (cursor.moveToFirst()) ColumnTable.map(cursor) else null
        cursor.close()
        return column
    }

    fun getImmediate(accountId: Long): List<Column> {
        val cursor = db.query(SELECT_ALL, accountId.toString())
        val list = ArrayList<Column>()
        while (cursor.moveToNext()) {
            list.add(ColumnTable.map(cursor))
        }
        cursor.close()
        return list
    }

    /**
     * Matches on both the column id and the account id, so a column belonging to another account
     * yields null.
     */
    fun getLastReadId(column: Column): Long? {
        val cursor = db.query(SELECT_LAST_READ_ID, column.id.toString(), column.accountId.toString())
        val result = if (cursor.moveToFirst()) cursor.getLong(0) else null
        cursor.close()
        return result
    }

    fun getLastUpdated(columnId: Long): Date? {
        val cursor = db.query("SELECT last_update FROM columns WHERE id = ?", columnId.toString())
        val result = if (cursor.moveToFirst()) {
            // last_update holds epoch milliseconds, as written by setLastUpdated.
            Date(cursor.getLong(cursor.getColumnIndex("last_update")))
        } else null
        cursor.close()
        return result
    }

    /**
     * Seeds four columns at positions 0 to 3. Each type is stored as its enum ordinal, so
     * reordering Column.Type would change the meaning of rows already stored.
     */
    fun initDefaultColumns(accountId: Long) {
        val timeline = ContentValues().apply {
            put("account_id", accountId)
            put("position", 0)
            put("type", Column.Type.TIMELINE.ordinal)
        }
        val mentions = ContentValues().apply {
            put("account_id", accountId)
            put("position", 1)
            put("type", Column.Type.ACTIVITY.ordinal)
        }
        val messages = ContentValues().apply {
            put("account_id", accountId)
            put("position", 2)
            put("type", Column.Type.MESSAGES.ordinal)
        }
        val likes = ContentValues().apply {
            put("account_id", accountId)
            put("position", 3)
            put("type", Column.Type.LIKES.ordinal)
        }
        listOf(timeline, mentions, messages, likes).let { defaults ->
            db.newTransaction().use { transaction ->
                defaults.forEach {
                    db.insert("columns", it)
                }
                // If any insert throws, this line is never reached and all four inserts roll back
                // together.
                transaction.markSuccessful()
            }
        }
    }

    fun removeAccountColumns(accountId: Long) {
        db.delete("columns", "account_id = ?", accountId.toString())
    }

    /**
     * updatedPositions must list the remaining columns in their new order. updatePositions opens
     * its own transaction nested inside this one, so the renumbering and the deletes commit
     * together or not at all.
     */
    fun removeColumn(accountId: Long, column: Column, updatedPositions: List<Column>) {
        newTransaction().use {
            db.delete("columns",
                    "id = ? AND account_id = ?", column.id.toString(), accountId.toString())
            db.delete("tweets",
                    "column_id = ? AND account_id = ?", column.id.toString(), accountId.toString())
            updatePositions(accountId, updatedPositions)
            it.markSuccessful()
        }
    }

    fun setLastUpdated(columnId: Long, lastUpdate: Date) {
        val values = ContentValues()
        values.put("last_update", lastUpdate.time)
        db.writableDatabase.update("columns", values, "id = ?", arrayOf(columnId.toString()))
    }

    fun updateColumnsMarker(account: Account) {
        // For every column of the account, copies the current last_read_id into last_marked_ID.
        db.execute("UPDATE columns SET last_marked_ID = last_read_id WHERE account_id = ?", account.id)
    }

    fun updateLastPreload(column: Column, lastPreloadId: Long) {
        val values = ContentValues()
        values.put("last_preloaded_media", lastPreloadId)
        db.writableDatabase.update("columns", values, "id = ?", arrayOf(column.id.toString()))
    }

    fun updateLastReadId(column: Column, lastReadId: Long) {
        val values = ContentValues()
        values.put("last_read_id", lastReadId)
        db.writableDatabase.update("columns", values, "id = ?", arrayOf(column.id.toString()))
        // Unread widgets are refreshed after each change to the read marker.
        updateUnreadWidgets(context)
    }

    /**
     * Each column's position becomes its index in the list. For example, [C, A] sets C to 0 and A
     * to 1. Columns missing from the list, or belonging to another account, keep their old
     * position.
     */
    fun updatePositions(accountId: Long, positions: List<Column>) {
        val accountIdS = accountId.toString()
        newTransaction().use {
            positions.forEachIndexed { i, column ->
                val values = ContentValues().apply {
                    put("position", i)
                }
                db.update("columns", values, "id = ? AND account_id = ?", column.id.toString(), accountIdS)
            }
            it.markSuccessful()
        }
    }

    private companion object {
        /**
         * The ordering by position gives the columns in display order.
         */
        const val SELECT_ALL =
            """
            SELECT *
            FROM columns
            WHERE account_id = ?
            ORDER BY position
        """

        const val SELECT_LAST_READ_ID =
            """
            SELECT last_read_id
            FROM columns
            WHERE id = ?
            AND account_id = ?
        """

        const val SELECT_LAST_POSITION =
            """
            SELECT MAX(position)
            FROM columns
        """

        const val SELECT_ONE =
            """
            SELECT *
            FROM columns
            WHERE id = ?
        """
    }
}
