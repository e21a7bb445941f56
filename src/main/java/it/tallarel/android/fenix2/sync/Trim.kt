package it.tallarel.android.fenix2.sync

import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.store.ColumnsStore
import it.tallarel.android.fenix2.data.store.Mentions
import it.tallarel.android.fenix2.data.store.TweetsStore

/**
 * How many tweets a column, and the mentions of an account, keep.
 */
const val TRIM_COUNT = 400

/**
 * Keeps the newest tweets of the column and moves its read position onto a tweet that is still
 * stored, when the trim removed the one it pointed at.
 */
fun trim(column: Column, columnsStore: ColumnsStore, tweetsStore: TweetsStore) {
    tweetsStore.trim(column.id, column.accountId, TRIM_COUNT)
    val lastReadId = tweetsStore.adjustLastRead(column.id, column.accountId, column.lastReadId)
    if (lastReadId != null && lastReadId != column.lastReadId) {
        columnsStore.updateLastReadId(column, lastReadId)
    }
}

fun trimMentions(accountId: Long, mentions: Mentions) {
    mentions.trim(accountId, TRIM_COUNT)
}
