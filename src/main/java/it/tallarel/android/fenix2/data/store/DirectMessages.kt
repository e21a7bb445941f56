/*
 * Stores direct messages per account in the dms table. Every read goes through SELECT, which joins
 * each message to the user row of the other party. The createQuery methods return streams that
 * emit again when the listed tables change. The query methods run once and return at once.
 * Conversations combine the newest message per user with that user's count of unread received
 * messages. markAllRead clears the unread flags that those counts depend on.
 */
package it.tallarel.android.fenix2.data.store

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.squareup.sqlbrite.BriteDatabase

import it.tallarel.android.fenix2.data.db.table.DirectMessageTable
import it.tallarel.android.fenix2.data.model.Conversation
import it.tallarel.android.fenix2.data.model.DirectMessage

import it.tallarel.android.fenix2.util.first
import it.tallarel.android.fenix2.util.map

import rx.Observable

/**
 * Direct messages of each account, read back joined with the other party's user row. Messages are
 * unread when stored; the ones this account sent count as read.
 */
class DirectMessages(db: BriteDatabase, context: Context) : BaseStore(db) {

    private companion object {
        /**
         * The query ends with the account filter, so the constants below append AND clauses or
         * ORDER BY, and the first bound argument is always the account id. Because the users join
         * is an inner JOIN, a message with no matching users row is left out.
         */
        const val SELECT = """
            SELECT
                t.*,
                u.name AS user_name,
                u.screen_name AS user_screen_name,
                u.profile_image_url AS user_profile_image_url,
                u.description AS user_description,
                u.background_image_url AS user_background_image_url,
                u.is_verified AS user_is_verified
            FROM dms t
            JOIN users AS u ON u.id = t.user_id
            WHERE t.account_id = ?
        """

        /**
         * Newest first, by message id.
         */
        const val SELECT_FOR_USER = "$SELECT AND t.user_id = ? ORDER BY t.id DESC"

        /**
         * Returns only received messages with an id above fromId, at most 10, newest first.
         */
        const val SELECT_RECENT = "$SELECT AND t.id > ? AND t.type = 'RECEIVED' ORDER BY t.id DESC LIMIT 10"

        const val SELECT_MOST_RECENT = "$SELECT ORDER BY t.id DESC LIMIT 1"

        // The newest message of each conversation, newest conversation first.
        const val SELECT_CONVERSATIONS = """
            $SELECT AND t.id IN (SELECT MAX(id) FROM dms WHERE account_id = ? GROUP BY user_id)
            ORDER BY t.id DESC
        """

        /**
         * Gives one (user_id, count) row per user who has unread received messages.
         */
        const val SELECT_UNREAD_PER_USER = """
            SELECT user_id, COUNT(*) FROM dms
            WHERE account_id = ? AND unread = 1 AND type = 'RECEIVED'
            GROUP BY user_id
        """

        const val SELECT_UNREAD_COUNT = """
            SELECT COUNT(*) FROM dms WHERE account_id = ? AND unread = 1 AND type = 'RECEIVED'
        """
    }

    fun add(accountId: Long, message: twitter4j.DirectMessage) = add(accountId, listOf(message))

    /**
     * All messages are inserted in one transaction. CONFLICT_IGNORE keeps an existing row, so
     * storing a message again does not reset its unread flag.
     */
    fun add(accountId: Long, messages: List<twitter4j.DirectMessage>) {
        db.newTransaction().use { transaction ->
            messages.forEach {
                val values = DirectMessageTable.values(accountId, it)
                if (it.senderId == accountId) values.put(DirectMessageTable.UNREAD, false)
                db.insert(DirectMessageTable.TABLE_NAME, values, SQLiteDatabase.CONFLICT_IGNORE)
            }
            transaction.markSuccessful()
        }
    }

    fun get(accountId: Long, userId: Long): Observable<List<DirectMessage>> =
            db.createQuery(listOf(DirectMessageTable.TABLE_NAME, "users"), SELECT_FOR_USER, accountId.toString(), userId.toString())
                    .mapToList { DirectMessageTable.map(it) }

    fun getImmediate(accountId: Long, userId: Long): List<DirectMessage> =
            db.query(SELECT_FOR_USER, accountId.toString(), userId.toString()).map { DirectMessageTable.map(it) }

    fun getRecent(accountId: Long, fromId: Long): List<DirectMessage> =
            db.query(SELECT_RECENT, accountId.toString(), fromId.toString()).map { DirectMessageTable.map(it) }

    fun getMostRecent(accountId: Long): DirectMessage? =
            db.query(SELECT_MOST_RECENT, accountId.toString()).first { DirectMessageTable.map(it) }

    /**
     * The account id is bound twice: once for SELECT's WHERE and once for the subquery. The unread
     * counts are queried again, synchronously, on each emission.
     */
    fun getConversations(accountId: Long): Observable<List<Conversation>> =
            db.createQuery(listOf(DirectMessageTable.TABLE_NAME, "users"), SELECT_CONVERSATIONS, accountId.toString(), accountId.toString())
                    .mapToList { DirectMessageTable.map(it) }
                    .map { lastMessages ->
                        val unread = unreadPerUser(accountId)
                        // A user with no unread received messages gets 0.
                        lastMessages.map { Conversation(it, unread[it.user.id] ?: 0) }
                    }

    /**
     * Observes only the dms table.
     */
    fun getUnreadCount(accountId: Long): Observable<Int> =
            db.createQuery(DirectMessageTable.TABLE_NAME, SELECT_UNREAD_COUNT, accountId.toString())
                    .mapToOne { it.getInt(0) }

    fun markAllRead(accountId: Long, userId: Long) = markRead("account_id = ? AND user_id = ?", accountId.toString(), userId.toString())

    fun markAllRead(accountId: Long) = markRead("account_id = ?", accountId.toString())

    fun delete(messageId: Long) {
        db.delete(DirectMessageTable.TABLE_NAME, "id = ?", messageId.toString())
    }

    fun deleteAll(accountId: Long) {
        db.delete(DirectMessageTable.TABLE_NAME, "account_id = ?", accountId.toString())
    }

    /**
     * The where clause needs one ? for each arg. The added unread = 1 condition limits the update
     * to rows that actually change.
     */
    private fun markRead(where: String, vararg args: String) {
        val values = ContentValues()
        values.put(DirectMessageTable.UNREAD, false)
        db.update(DirectMessageTable.TABLE_NAME, values, "$where AND unread = 1", *args)
    }

    /**
     * Maps each user id to that user's unread count. A user with no unread messages is absent from
     * the map.
     */
    private fun unreadPerUser(accountId: Long): Map<Long, Int> =
            db.query(SELECT_UNREAD_PER_USER, accountId.toString()).map { it.getLong(0) to it.getInt(1) }.toMap()

}
