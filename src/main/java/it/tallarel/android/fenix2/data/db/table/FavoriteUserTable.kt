/*
 * Stores users per account, reusing the columns that UserTable.values writes plus an account_id
 * column, and reads rows back through UserTable.map.
 */
package it.tallarel.android.fenix2.data.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import it.tallarel.android.fenix2.data.model.User

object FavoriteUserTable: BaseTable<User>(){

    override fun onCreate(): String {
        return """
        CREATE TABLE $TABLE_NAME(
            id INTEGER NOT NULL,
            $ACCOUNT_ID INTEGER NOT NULL,
            name TEXT NOT NULL,
            screen_name TEXT NOT NULL,
            profile_image_url TEXT NOT NULL,
            description TEXT,
            background_image_url TEXT,
            is_verified INTEGER DEFAULT 0,

            PRIMARY KEY(id, account_id)
        )
    """
    }

    /**
     * The table is only created when upgrading from a version before 7.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 7) {
            db?.execSQL(onCreate())
        }
    }

    /**
     * Adds the account id to UserTable's values. The generic values throws because a row cannot be
     * stored without this id.
     */
    fun values(accountId: Long, user: User): ContentValues {
        val values = UserTable.values(user)
        values.put(ACCOUNT_ID, accountId)
        return values
    }

    override fun values(u: User) = throw UnsupportedOperationException()
    override fun map(cursor: Cursor) = UserTable.map(cursor)
    const val TABLE_NAME = "favorite_users"
    const val ACCOUNT_ID = "account_id"
}
