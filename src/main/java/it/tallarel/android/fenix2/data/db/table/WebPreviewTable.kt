/*
 * Converts WebPreview objects to and from rows of the SQLite web_previews table, keyed by URL.
 * onCreate gives the schema, values writes an item into ContentValues, and map reads one back from
 * the cursor's current row. Columns are looked up by name through the shared constants, so column
 * order in the schema does not matter.
 */
package it.tallarel.android.fenix2.data.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import it.tallarel.android.fenix2.link_preview.WebPreview

object WebPreviewTable : BaseTable<WebPreview>() {

    const val TABLE_NAME = "web_previews"

    const val URL = "url"
    const val TITLE = "title"
    const val DOMAIN = "domain"
    const val EXCERPT = "excerpt"
    const val IMAGE = "image"

    override fun onCreate(): String = """
        CREATE TABLE $TABLE_NAME(
            $URL TEXT PRIMARY KEY,
            $TITLE TEXT DEFAULT NULL,
            $DOMAIN TEXT DEFAULT NULL,
            $IMAGE TEXT DEFAULT NULL,
            $EXCERPT TEXT DEFAULT NULL
        )
    """

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }

    /**
     * The URL primary key is filled from item.tweetId, so rows written here are looked up by that
     * value.
     */
    override fun values(item: WebPreview): ContentValues {
        return ContentValues().apply {
                put(URL, item.tweetId)
                put(TITLE, item.title)
                put(IMAGE, item.image)
                put(EXCERPT, item.excerpt)
                put(DOMAIN, item.domain)
        }
    }

    /**
     * Only url is required; each other column reads as null if it is NULL or missing from the
     * projection. Constructor order (title, domain, excerpt, image) differs from the schema order,
     * so keep it matched to WebPreview's parameters.
     */
    override fun map(cursor: Cursor): WebPreview {
        val url = requireNotNull(cursor.getString(cursor.getColumnIndex(URL))) { "$URL should not be null" }
        val titleIndex = cursor.getColumnIndex(TITLE)
        val title = if (titleIndex > -1) cursor.getString(titleIndex) else null
        val domainIndex = cursor.getColumnIndex(DOMAIN)
        val domain = if (domainIndex > -1) cursor.getString(domainIndex) else null
        val excerptIndex = cursor.getColumnIndex(EXCERPT)
        val excerpt = if (excerptIndex > -1) cursor.getString(excerptIndex) else null
        val imageIndex = cursor.getColumnIndex(IMAGE)
        val image = if (imageIndex > -1) cursor.getString(imageIndex) else null
        return WebPreview(url, title, domain, excerpt, image)
    }
}
