/*
 * Keeps user-defined filters in the "filters" table and reads them back as Filter objects through
 * FilterTable. Adding a filter inserts its row and then starts ApplyFilter with the new row id.
 * Each read comes in two forms: an Observable from createQuery that emits again whenever the
 * "filters" table changes, and an immediate form that walks a cursor once and closes it. The
 * matcher reads group the filters by kind into four FilterMatcher entries in a fixed order:
 * keywords, hashtags, users, clients.
 */
package it.tallarel.android.fenix2.data.store

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.squareup.sqlbrite.BriteDatabase

import it.tallarel.android.fenix2.data.db.table.FilterTable
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.filters.Filter
import it.tallarel.android.fenix2.filters.FilterMatcher

import rx.Observable

class Filters(db: BriteDatabase,
              private val context: Context): BaseStore(db) {

    private companion object {
        const val SELECT_ALL = "SELECT * FROM filters"
        /**
         * A val rather than a const because of the string template; it matches rows whose type
         * holds the simple class name of Filter.User and whose value equals the bound argument.
         */
        val IS_USER_MUTED = "SELECT * FROM filters " +
                "WHERE type = '${Filter.User::class.java.simpleName}' " +
                "AND value = ?"
    }

    fun add(filter: Filter) {
        // With CONFLICT_IGNORE, a row that breaks a constraint is skipped rather than raising an
        // error, and the id returned is then -1, which is still passed to ApplyFilter.
        val id = db.insert("filters",
                FilterTable.values(filter),
                SQLiteDatabase.CONFLICT_IGNORE)

        ApplyFilter.start(context, id)
    }

    fun delete(id: Long) {
        db.delete("filters", "id = ?", id.toString())
    }

    operator fun get(id: Long): Filter? {
        val query = "SELECT * FROM filters WHERE id = ?"
        val cursor = db.query(query, id.toString())

        // Only the first matching row is mapped; an unknown id gives null.
        val filter = if (cursor.moveToFirst()) FilterTable.map(cursor)
        else null
        cursor.close()

        return filter
    }

    fun getFilters(): Observable<List<Filter>> {
        return db.createQuery("filters", SELECT_ALL)
                .mapToList { FilterTable.map(it) }
    }

    fun getFiltersImmediate(): List<Filter> {
        val query = SELECT_ALL
        val cursor = db.query(query)
        val filters = mutableListOf<Filter>()
        while (cursor.moveToNext()) {
            filters.add(FilterTable.map(cursor))
        }
        cursor.close()
        return filters
    }

    // One matcher per filter kind, each built from the filters of that kind
    fun getMatchers(): Observable<List<FilterMatcher>> {
        return db.createQuery("filters", SELECT_ALL)
                .mapToList { FilterTable.map(it) }
                .map {
                    // filterIsInstance keeps only filters of this subtype, so each filter lands in
                    // at most one of the four arrays.
                    val keywords = it.filterIsInstance<Filter.Keyword>().toTypedArray()
                    val hashtags = it.filterIsInstance<Filter.Hashtag>().toTypedArray()
                    val users = it.filterIsInstance<Filter.User>().toTypedArray()
                    val clients = it.filterIsInstance<Filter.Client>().toTypedArray()

                    // The list always has four entries, even when a kind has no filters, because
                    // an empty array is spread into the matcher.
                    listOf(
                            FilterMatcher.Keywords(*keywords),
                            FilterMatcher.Hashtags(*hashtags),
                            FilterMatcher.Users(*users),
                            FilterMatcher.Clients(*clients)
                    )
                }
    }

    /**
     * Gives the same grouping as getMatchers from a single synchronous read, with no updates
     * afterwards.
     */
    fun getMatchersImmediate(): List<FilterMatcher> {
        val query = SELECT_ALL
        val cursor = db.query(query)
        val filters = mutableListOf<Filter>()
        while (cursor.moveToNext()) {
            filters.add(FilterTable.map(cursor))
        }
        cursor.close()

        val keywords = filters.filterIsInstance<Filter.Keyword>().toTypedArray()
        val hashtags = filters.filterIsInstance<Filter.Hashtag>().toTypedArray()
        val users = filters.filterIsInstance<Filter.User>().toTypedArray()
        val clients = filters.filterIsInstance<Filter.Client>().toTypedArray()

        return listOf(
                FilterMatcher.Keywords(*keywords),
                FilterMatcher.Hashtags(*hashtags),
                FilterMatcher.Users(*users),
                FilterMatcher.Clients(*clients)
        )
    }

    fun isMuted(user: User): Filter? {
        // The user id is bound as text and compared with the value column; a non-null result is
        // the first matching User filter.
        val cursor = db.query(IS_USER_MUTED, user.id.toString())
        val filter = if (cursor.moveToFirst()) FilterTable.map(cursor)
        else null
        cursor.close()

        return filter
    }
}
