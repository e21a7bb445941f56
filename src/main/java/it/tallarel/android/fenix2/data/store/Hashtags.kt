/*
 * Records hashtags in the "hashtags" table and answers prefix lookups for autocompletion.
 */
package it.tallarel.android.fenix2.data.store

import android.database.sqlite.SQLiteDatabase

import com.squareup.sqlbrite.BriteDatabase

import it.tallarel.android.fenix2.data.db.table.HashtagTable

class Hashtags(db: BriteDatabase) : BaseStore(db) {

    companion object {
        /**
         * DISTINCT drops repeated tags, and the results are sorted and capped at 50.
         */
        private const val SUGGESTIONS = """
            SELECT DISTINCT hashtag FROM hashtags
            WHERE hashtag LIKE ?
            ORDER BY hashtag
            LIMIT 50
             """
    }

    fun add(hashtag: String) {
        // CONFLICT_REPLACE overwrites a conflicting row instead of failing, so adding the same tag
        // again does not raise an error.
        db.insert("hashtags",
                HashtagTable.values(hashtag),
                SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getSuggestions(query: String?): List<String> {
        if (query == null) return emptyList()
        // The trailing % turns LIKE into a prefix match: "kot" finds "kotlin", and any % or _ in
        // the query also act as wildcards.
        val cursor = db.query(SUGGESTIONS, "$query%")
        val suggestions = mutableListOf<String>()
        while (cursor.moveToNext()) {
            suggestions.add(HashtagTable.map(cursor))
        }
        cursor.close()

        return suggestions
    }
}
