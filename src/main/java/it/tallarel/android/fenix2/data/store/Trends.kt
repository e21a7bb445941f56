/*
 * Caches trend names per location: update swaps a location's rows in one transaction, and get
 * returns an observable list of names that re-emits when the trends table changes.
 */
package it.tallarel.android.fenix2.data.store

import com.squareup.sqlbrite.BriteDatabase

import it.tallarel.android.fenix2.data.db.table.TrendTable

import rx.Observable

import twitter4j.Trend

class Trends(db: BriteDatabase) : BaseStore(db) {
    fun get(locationId: Int) : Observable<List<String>> {
        return db.createQuery("trends", "SELECT name FROM trends WHERE location == ?", locationId.toString()).mapToList { TrendTable.map(it) }
    }

    fun update(trends: Array<Trend>, location: Int) {
        db.newTransaction().use() {
            // Clearing the location before inserting means an empty array leaves it with no
            // trends.
            db.delete("trends", "location = ?", "$location")
            trends.map { TrendTable.values(it, location) }.forEach { db.insert("trends", it) }
            it.markSuccessful()
        }
    }
}
