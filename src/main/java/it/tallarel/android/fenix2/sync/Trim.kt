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
 * Keeps the newest tweets of the column. When the trim removed the tweet the read position pointed
 * at, the position moves to the oldest tweet left.
 */
fun trim(column: Column, columnsStore: ColumnsStore, tweetsStore: TweetsStore) {
    // Trims first, so the oldest id read next is the one left after trimming.
    tweetsStore.trim(column.id, column.accountId, TRIM_COUNT)
    val oldestId = tweetsStore.getOldestTweetId(column) ?: return
    // A missing read position counts as 0 and so moves to the oldest tweet. An empty column
    // returns early and keeps its position.
    if ((columnsStore.getLastReadId(column) ?: 0) < oldestId) {
        columnsStore.updateLastReadId(column, oldestId)
    }
}

/**
 * Mentions have no read position, so only the trim is needed.
 */
fun trimMentions(accountId: Long, mentions: Mentions) {
    mentions.trim(accountId, TRIM_COUNT)
}
