/*
 * Stores unsent status updates in the drafts table, each under a generated id. They can be looked
 * up by id, observed as a list, or deleted.
 */
package it.tallarel.android.fenix2.data.store

import com.squareup.sqlbrite.BriteDatabase

import it.tallarel.android.fenix2.compose.StatusUpdate
import it.tallarel.android.fenix2.data.db.table.DraftTable
import it.tallarel.android.fenix2.data.model.Draft

import it.tallarel.android.fenix2.util.first

import rx.Observable

/**
 * Unsent status updates, kept until they are sent or deleted.
 */
class Drafts(db: BriteDatabase) : BaseStore(db) {

    /**
     * Returns the id of the new draft.
     */
    fun add(statusUpdate: StatusUpdate): Long = db.insert(DraftTable.TABLE_NAME, DraftTable.values(statusUpdate))

    /**
     * Looks up a single draft by id; an id with no row gives no draft.
     */
    operator fun get(draftId: Long): Draft? = db.query("SELECT * FROM drafts WHERE id = ?", draftId.toString()).first { DraftTable.map(it) }

    /**
     * Newest first, by id. The list emits again after every change to the drafts table.
     */
    fun get(): Observable<List<Draft>> =
            db.createQuery(DraftTable.TABLE_NAME, "SELECT * FROM drafts ORDER BY id DESC")
                    .mapToList { DraftTable.map(it) }

    /**
     * Matches on the draft's id only.
     */
    fun delete(draft: Draft) {
        db.delete(DraftTable.TABLE_NAME, "id = ?", draft.id.toString())
    }
}
