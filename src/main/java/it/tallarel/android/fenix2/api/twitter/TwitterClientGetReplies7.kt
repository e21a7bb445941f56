/*
 * Predicate that keeps direct replies to targetId whose author differs from the given tweet's
 * author.
 */
package it.tallarel.android.fenix2.api.twitter

import it.tallarel.android.fenix2.data.model.Tweet

import twitter4j.Status

private class ReplyFilter(private val targetId: Long, private val tweet: Tweet) : (Status) -> Boolean {
    override fun invoke(status: Status) = status.inReplyToStatusId == targetId && status.user.id != tweet.user.id
}
