/*
 * Groups a tweet's reply chains and single replies with paging state; empty means neither reply
 * list has entries.
 */
package it.tallarel.android.fenix2.detail

import it.tallarel.android.fenix2.data.model.Tweet

data class TweetConversation(
    val tweet: Tweet,
    val threadedReplies: List<List<Tweet>>,
    val loneReplies: List<Tweet>,
    val hasMore: Boolean,
    val nextCursor: String?
) {
  fun isEmpty() = threadedReplies.isEmpty() && loneReplies.isEmpty()
}
