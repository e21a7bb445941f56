/*
 * Stores link previews: insert overwrites any row with a clashing key, get reads one preview back
 * by its url column, and totalCount reports how many rows the table holds.
 */
package it.tallarel.android.fenix2.data.store

import android.database.sqlite.SQLiteDatabase

import com.squareup.sqlbrite.BriteDatabase

import it.tallarel.android.fenix2.data.db.table.WebPreviewTable
import it.tallarel.android.fenix2.link_preview.WebPreview

class WebPreviews(db: BriteDatabase) : BaseStore(db) {

    /**
     * Get the [WebPreview] whose url column matches the given id
     */
    fun get(tweetId: Long): WebPreview? {
        // The id is bound as its decimal string, so a row matches only if its url equals that
        // text.
        val cursor = db.query("SELECT * FROM ${WebPreviewTable.TABLE_NAME} WHERE url = ?", tweetId.toString())
        var preview: WebPreview? = null
        // Only the first matching row is mapped, and no match yields null.
        if (cursor.moveToFirst()) {
            preview = WebPreviewTable.map(cursor)
        }
        cursor.close()
        return preview
    }

    fun insert(preview: WebPreview) {
        val values= WebPreviewTable.values(preview)
        db.insert(WebPreviewTable.TABLE_NAME, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun totalCount() : Int {
        // Counts through the readable database directly, so nothing is observed, and an empty
        // table gives 0.
        val cursor = db.readableDatabase.rawQuery("SELECT COUNT(*) FROM ${WebPreviewTable.TABLE_NAME}", null)
        var count = 0
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0)
        }
        cursor.close()
        return count
    }

}
