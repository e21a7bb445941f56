/*
 * Base for table definitions: each subclass supplies its CREATE SQL, its upgrade steps and its
 * cursor and ContentValues mapping. create logs that SQL with Timber and then executes it.
 */
package it.tallarel.android.fenix2.data.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import timber.log.Timber

abstract class BaseTable<T> {

    abstract fun onCreate(): String

    abstract fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int)

    abstract fun map(cursor: Cursor): T
    abstract fun values(item: T): ContentValues

    fun create(db: SQLiteDatabase?) {
        val sql = onCreate()
        Timber.d(sql)

        db?.execSQL(sql)
    }
}
