/*
 * Predicate that is true only for statuses that are retweets.
 */
package it.tallarel.android.fenix2.api.twitter

import twitter4j.Status

private object RetweetFilter : (Status) -> Boolean {
    override fun invoke(status: Status) = status.isRetweet
}
