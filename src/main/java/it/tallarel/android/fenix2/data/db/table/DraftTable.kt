/*
 * Persists drafts of status updates in the drafts table. The text has its own column, while the
 * reply target, quoted tweet, excluded recipients and attachments are stored as JSON. One shared
 * Moshi instance, extended with the date, display entity and media entity adapters, converts these
 * objects. values(StatusUpdate) writes a row, and map reads it back as a Draft wrapping a rebuilt
 * StatusUpdate. The Draft overload of values throws, so inserts go through the StatusUpdate
 * overload.
 */
package it.tallarel.android.fenix2.data.db.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import it.tallarel.android.fenix2.compose.Attachment
import it.tallarel.android.fenix2.compose.StatusUpdate
import it.tallarel.android.fenix2.data.model.Draft
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User

object DraftTable : BaseTable<Draft>() {
    const val TABLE_NAME = "drafts"

    const val ID = "id"
    const val TEXT = "text"
    const val IN_REPLY_TO_STATUS = "in_reply_to_status"
    const val QUOTED_STATUS = "quoted_status"
    const val EXCLUDED_RECIPIENTS = "excluded_recipients"
    const val ATTACHMENTS = "attachments"

    /**
     * The extra adapters let Date, DisplayEntity and media entity values appear inside the
     * serialized objects.
     */
    private val moshi: Moshi = Moshi
            .Builder()
            .add(DisplayEntityAdapter())
            .add(MediaEntityAdapter())
            .add(DateAdapter())
            .build()

    override fun onCreate(): String = """
        CREATE TABLE $TABLE_NAME(
            $ID INTEGER PRIMARY KEY AUTOINCREMENT,
            $TEXT TEXT NOT NULL,
            $IN_REPLY_TO_STATUS TEXT DEFAULT NULL,
            $QUOTED_STATUS TEXT DEFAULT NULL,
            $EXCLUDED_RECIPIENTS TEXT DEFAULT NULL,
            $ATTACHMENTS TEXT DEFAULT NULL
        )
    """

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // Runs the full CREATE TABLE, which fails if the table already exists, so this relies on
        // schemas before version 6 having no drafts table.
        if (oldVersion < 6) db?.execSQL(onCreate())
    }

    override fun map(cursor: Cursor): Draft {
        // The three adapters are looked up on every call and must match those used in
        // values(StatusUpdate).
        val tweetAdapter = moshi.adapter(Tweet::class.java)
        val userListAdapter = moshi.adapter<List<User>>(Types.newParameterizedType(List::class.java, User::class.java))
        val attachmentListAdapter = moshi.adapter<List<Attachment>>(Types.newParameterizedType(List::class.java, Attachment::class.java))
        val inReplyToStatus: Tweet? = cursor
                .getColumnIndex(IN_REPLY_TO_STATUS)
                .let { if (it > -1) cursor.getString(it) else null }
                ?.let { tweetAdapter.fromJson(it) }
        val quotedTweet: Tweet? = cursor
                .getColumnIndex(QUOTED_STATUS)
                .let { if (it > -1) cursor.getString(it) else null }
                ?.let { tweetAdapter.fromJson(it) }
        // A missing column, a NULL value or a JSON null all yield an empty list.
        val excludeRecipients: List<User> = cursor
                .getColumnIndex(EXCLUDED_RECIPIENTS)
                .let { if (it > -1) cursor.getString(it) else null }
                ?.let { userListAdapter.fromJson(it) }
                ?: emptyList()
        val attachments: List<Attachment> = cursor
                .getColumnIndex(ATTACHMENTS)
                .let { if (it > -1) cursor.getString(it) else null }
                ?.let {
                    // Attachment parse errors are swallowed and become an empty list, so such a
                    // draft still loads with its text. A malformed tweet or recipients value, by
                    // contrast, throws out of map.
                    try {
                        attachmentListAdapter.fromJson(it)
                    } catch (e: Throwable) {
                        null
                    }
                }?: emptyList()
        // The lists are copied into mutable lists for the StatusUpdate constructor.
        return StatusUpdate(cursor.getString(cursor.getColumnIndex(TEXT))
                ?: throw IllegalArgumentException("$TEXT should not be null"),
                inReplyToStatus,
                quotedTweet,
                attachments.toMutableList(),
                excludeRecipients.toMutableList())
                .let {
                    // The row id is paired with the rebuilt update.
                    Draft(cursor.getLong(cursor.getColumnIndex(ID)),
                            it)
                }
    }

    fun values(item: StatusUpdate): ContentValues = ContentValues().apply {
        val tweetAdapter = moshi.adapter(Tweet::class.java)
        val userListAdapter = moshi.adapter<List<User>>(Types.newParameterizedType(List::class.java, User::class.java))
        val attachmentListAdapter = moshi.adapter<List<Attachment>>(Types.newParameterizedType(List::class.java, Attachment::class.java))
        // id is not put and is left to AUTOINCREMENT.
        put(DraftTable.TEXT, item.text)
        // The reply target and quoted tweet are written only when present, so an insert leaves an
        // absent one as NULL.
        item.inReplyToStatus?.let { put(IN_REPLY_TO_STATUS, tweetAdapter.toJson(it)) }
        item.quotedTweet?.let { put(QUOTED_STATUS, tweetAdapter.toJson(it)) }
        // Attachments and excluded recipients are always written, so an empty list is stored as a
        // JSON array, not as NULL.
        put(ATTACHMENTS, attachmentListAdapter.toJson(item.attachments))
        put(EXCLUDED_RECIPIENTS, userListAdapter.toJson(item.excludeRecipients))
    }

    /**
     * Drafts are written from their StatusUpdate through values(StatusUpdate).
     */
    override fun values(item: Draft): ContentValues {
        throw UnsupportedOperationException()
    }
}
