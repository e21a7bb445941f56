/*
 * Kotlin helpers over Cursor that turn rows into a list or a single value and read columns by name
 * or index. The row-mapping helpers consume the cursor and close it, so a caller must not reuse it
 * afterwards. Most column readers treat index -1, which getColumnIndex returns for a missing
 * column, as absent and give null or a default.
 */
package it.tallarel.android.fenix2.util

import android.database.Cursor
import java.util.Date

/**
 * Reading starts from the cursor's current position, so a fresh cursor at -1 yields every row and
 * an empty cursor yields an empty list.
 */
fun <T> Cursor.map(map: (Cursor) -> T): List<T> {
    val result = mutableListOf<T>()
    while (moveToNext()) {
        result.add(map(this))
    }
    close()
    return result
}

fun <T> Cursor.first(map: (Cursor) -> T?): T? {
    val result: T? = if (moveToFirst()) {
        map(this)
    } else {
        null
    }

    close()

    return result
}

/**
 * A map that returns null gives default, just as an empty cursor does.
 */
inline fun <T> Cursor.firstOrDefault(default: T, map: (Cursor) -> T?): T {
    var result: T? = null
    if (moveToFirst()) {
        result = map(this)
    }

    close()

    return result ?: default
}

/**
 * A SQL NULL throws instead of returning null, and a missing column's -1 index is passed straight
 * on; use getStringOrNull when either can happen.
 */
fun Cursor.getString(columnName: String): String =
        getString(getColumnIndex(columnName)) ?: throw IllegalArgumentException("$columnName should not be null")

fun Cursor.getString(columnName: String, default: String): String {
    val columnIndex = getColumnIndex(columnName)
    // A missing column gives default, but a present column holding NULL still throws.
    return if (columnIndex > -1) getString(columnIndex) ?: throw IllegalArgumentException("$columnName should not be null") else default
}

fun Cursor.getStringOrNull(columnName: String): String? {
    val columnIndex = getColumnIndex(columnName)
    return if (columnIndex > -1) getString(columnIndex) else null
}

fun Cursor.getStringOrNull(columnIndex: Int): String? {
    return if (columnIndex > -1) getString(columnIndex) else null
}

fun Cursor.getBoolean(columnIndex: Int, default: Boolean = false): Boolean {
    // Only a stored 1 reads as true, so 0, 2 or -1 all read as false.
    return if (columnIndex > -1) getInt(columnIndex) == 1 else default
}

fun Cursor.getBoolean(columnName: String, default: Boolean = false): Boolean {
    val columnIndex = getColumnIndex(columnName)
    return if (columnIndex > -1) {
        getInt(columnIndex) == 1
    } else default
}

fun Cursor.getLongOrNull(columnIndex: Int): Long? {
    return if (columnIndex > -1) getLong(columnIndex) else null
}

fun Cursor.getLongOrNull(columnName: String): Long? {
    val columnIndex = getColumnIndex(columnName)
    return if (columnIndex > -1) getLong(columnIndex) else null
}

fun Cursor.getInt(columnName: String): Int = getInt(getColumnIndex(columnName))

fun Cursor.getIntOrNull(columnName: String): Int? {
    val columnIndex = getColumnIndex(columnName)
    return if (columnIndex > -1) getInt(columnIndex) else null
}

fun Cursor.getLong(columnName: String): Long = getLong(getColumnIndex(columnName))

fun Cursor.getLong(columnName: String, default: Long): Long {
    val columnIndex = getColumnIndex(columnName)
    return if (columnIndex > -1) getLong(columnIndex) else default
}

/**
 * The column is read as milliseconds since the epoch, so a stored 0 gives the epoch itself.
 */
fun Cursor.getDate(columnIndex: Int): Date = Date(getLong(columnIndex))

fun Cursor.getDate(columnName: String): Date = Date(getLong(getColumnIndex(columnName)))
