/*
 * Converts a twitter4j Status into the Tweet model by passing the stored accountId to Tweet.from.
 */
package it.tallarel.android.fenix2.api.twitter

import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.from

import twitter4j.Status

private class StatusToTweet(private val accountId: Long) : (Status) -> Tweet {
    override fun invoke(status: Status) = Tweet.from(status, accountId)
}
