package it.tallarel.android.fenix2.data.store

import android.database.sqlite.SQLiteDatabase

import com.squareup.sqlbrite.BriteDatabase

import it.tallarel.android.fenix2.data.db.table.SavedSearchTable
import it.tallarel.android.fenix2.data.model.SavedSearch

import rx.Observable

class SavedSearches(db: BriteDatabase) : BaseStore(db) {

    private companion object {
        const val SELECT_ALL = "SELECT * FROM saved_searches WHERE account_id = ?"
    }

    /**
     * Add an updated version of the given [SavedSearch] to the database.
     * Table entries with the same [accountId] and [SavedSearch.id] will be overwritten.
     */
    fun add(search: SavedSearch) {
        add(listOf(search))
    }

    /**
     * Add updated versions of the given [SavedSearch] to the database.
     * Table entries with the same [accountId] and [SavedSearch.id] will be overwritten.
     */
    fun add(updatedSearches: List<SavedSearch>) {
        // One transaction makes the batch all-or-nothing and lets SQLBrite notify query observers
        // once, not once per row.
        newTransaction().use {
            for (search in updatedSearches) {
                // CONFLICT_REPLACE deletes the conflicting row and inserts the new one, so columns
                // absent from the values are lost.
                db.insert("saved_searches", SavedSearchTable.values(search),
                        SQLiteDatabase.CONFLICT_REPLACE)
            }
            // Without markSuccessful, closing the transaction rolls back every insert above; an
            // empty list commits nothing.
            it.markSuccessful()
        }
    }

    /**
     * Delete the given [SavedSearch]
     */
    fun delete(accountId: Long, searchId: Long) {
        // Ids are bound as strings; SQLite's column affinity compares them as the stored integers.
        db.delete("saved_searches", "account_id = ? AND id = ?",
                accountId.toString(), searchId.toString())
    }

    /**
     * Delete all [SavedSearch]s for the given account
     */
    fun deleteAll(accountId: Long) {
        db.delete("saved_searches", "account_id = ?",
                accountId.toString())
    }

    /**
     * Get all [SavedSearch]s for the given account
     */
    fun get(accountId: Long): Observable<List<SavedSearch>> {
        // Re-emits the full list whenever saved_searches changes in a SQLBrite transaction or
        // write.
        return db.createQuery("saved_searches", SELECT_ALL,
                accountId.toString()).mapToList { SavedSearchTable.map(it) }
    }
}
