package it.tallarel.android.fenix2.data.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/**
 * Table for users to be removed from Home Timeline's retweets
 */
object NoRetweetsUserTable : BaseTable<Long>() {

    /**
     * One row per (user, account) pair; a second insert of the same pair breaks the primary key.
     */
    const val TABLE_NAME = "no_retweets_users"
    const val ID = "id"
    const val ACCOUNT_ID = "account_id"

    override fun onCreate(): String = """
        CREATE TABLE $TABLE_NAME(
            $ID INTEGER NOT NULL,
            $ACCOUNT_ID INTEGER NOT NULL,

            PRIMARY KEY($ID, $ACCOUNT_ID)
        )
    """

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 8) {
            // The table first appears at version 8, so older databases get the full CREATE rather
            // than an ALTER.
            db?.execSQL(onCreate())
        }
    }

    override fun map(cursor: Cursor): Long = cursor.getLong(cursor.getColumnIndex(ID))
    override fun values(item: Long): ContentValues {
        throw UnsupportedOperationException()
    }

    /**
     * Builds a [ContentValues] marking a user as excluded from retweets for an account
     * @param accountId the account the exclusion belongs to
     * @param userId the excluded user
     * @return the built [ContentValues]
     */
    fun values(accountId: Long, userId: Long): ContentValues {
        return ContentValues().apply {
            // The argument order is (accountId, userId), while the columns are written id first;
            // swapping the arguments stores the wrong user.
            put(NoRetweetsUserTable.ID, userId)
            put(NoRetweetsUserTable.ACCOUNT_ID, accountId)
        }
    }
}
