/*
 * Gives each store the shared BriteDatabase and a way to open a transaction on it.
 */
package it.tallarel.android.fenix2.data.store

import com.squareup.sqlbrite.BriteDatabase

abstract class BaseStore(protected val db: com.squareup.sqlbrite.BriteDatabase) {

    fun newTransaction(): BriteDatabase.Transaction = db.newTransaction()
}
