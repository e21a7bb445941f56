package it.tallarel.android.fenix2.data.store

import android.database.sqlite.SQLiteDatabase

import com.squareup.sqlbrite.BriteDatabase

import it.tallarel.android.fenix2.data.db.table.TwitterListTable
import it.tallarel.android.fenix2.data.model.TwitterList

import rx.Observable

class TwitterLists(db: BriteDatabase) : BaseStore(db) {

    private companion object {
        const val SELECT_ALL = "SELECT * FROM twitter_list WHERE account_id = ?"
    }

    /**
     * Add an updated version of the given [TwitterList] to the database.
     * Table entries with the same [accountId] and [TwitterList.id] will be overwritten.
     */
    fun add(list: TwitterList) {
        add(listOf(list))
    }

    /**
     * Add updated versions of the given [TwitterList] to the database.
     * Table entries with the same [accountId] and [TwitterList.id] will be overwritten.
     */
    fun add(updatedLists: List<TwitterList>) {
        // A single transaction keeps a batch atomic and triggers one SQLBrite notification.
        newTransaction().use {
            for (list in updatedLists) {
                // Replace removes any row clashing on a unique key before inserting, so partial
                // values drop other columns.
                db.insert("twitter_list", TwitterListTable.values(list),
                        SQLiteDatabase.CONFLICT_REPLACE)
            }
            // Required to commit; otherwise use() closes the transaction and all inserts roll
            // back.
            it.markSuccessful()
        }
    }

    /**
     * Delete the given [TwitterList]
     */
    fun delete(accountId: Long, listId: Long) {
        db.delete("twitter_list", "account_id = ? AND id = ?",
                accountId.toString(), listId.toString())
    }

    /**
     * Delete all [TwitterList]s for the given account
     */
    fun deleteAll(accountId: Long) {
        db.delete("twitter_list", "account_id = ?",
                accountId.toString())
    }

    /**
     * Get all [TwitterList]s for the given account
     */
    fun get(accountId: Long): Observable<List<TwitterList>> {
        return db.createQuery("twitter_list", SELECT_ALL,
                accountId.toString()).mapToList { TwitterListTable.map(it) }
    }

    /**
     * Synchronous one-shot read with the same query as get(); it does not observe later changes.
     */
    fun getImmediate(accountId: Long): List<TwitterList> {
        val cursor = db.query(SELECT_ALL, accountId.toString())
        val list = mutableListOf<TwitterList>()
        while (cursor.moveToNext()) {
            list += TwitterListTable.map(cursor)
        }
        // Not reached if mapping throws, in which case the cursor stays open.
        cursor.close()
        return list
    }
}
