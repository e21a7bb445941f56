/*
 * Converts a twitter4j Status into the app's Tweet model and tags it with an account id. A retweet
 * is unwrapped so that the content shown is that of the retweeted status. Any quoted status goes
 * through this same function recursively, so nested quotes become nested Tweet objects.
 */
package it.tallarel.android.fenix2.data.model

import it.tallarel.android.fenix2.tweet.entities.display.extractDisplayEntities
import it.tallarel.android.fenix2.tweet.entities.media.extractMediaEntities

import twitter4j.Status

/**
 * accountId defaults to -1 when the caller supplies none, and the same value is passed down to
 * every quoted tweet built recursively.
 */
fun Tweet.Companion.from(status: Status, accountId: Long = -1): Tweet {
    var tweet: Tweet
    // Both branches pass the first eleven constructor arguments by position, so their order must
    // match the order of the Tweet constructor's parameters.
    if (status.isRetweet) {
        val retweetedStatus = status.retweetedStatus

        // A retweet keeps the wrapper's status.id but takes its content, author and counts from
        // retweetedStatus. The retweeting user and time go into retweeter and
        // retweetTime, and the inner id goes into originalId.
        tweet = Tweet(
                status.id,
                accountId,
                User.from(retweetedStatus.user),
                retweetedStatus.text,
                retweetedStatus.createdAt,
                retweetedStatus.source,
                retweetedStatus.isFavorited,
                retweetedStatus.isRetweetedByMe,
                retweetedStatus.inReplyToStatusId,
                retweetedStatus.inReplyToScreenName,
                retweetedStatus.inReplyToUserId,
                isRetweet = true,
                retweeter = User.from(status.user),
                retweetTime = status.createdAt,
                originalId = retweetedStatus.id,
                favoriteCount = retweetedStatus.favoriteCount,
                retweetCount = retweetedStatus.retweetCount,
                displayEntities = extractDisplayEntities(retweetedStatus),
                mediaEntities = extractMediaEntities(retweetedStatus),
                quotedTweetId = retweetedStatus.quotedStatusId,
                quoteTweet = if (retweetedStatus.quotedStatus != null) Tweet.from(retweetedStatus.quotedStatus, accountId) else null,
                displayTextStart = retweetedStatus.displayTextRangeStart,
                displayTextEnd = retweetedStatus.displayTextRangeEnd)
    } else {
        // A plain status maps field by field onto the Tweet. isRetweet, retweeter, retweetTime and
        // originalId are not passed here, so they take the constructor's defaults.
        tweet = Tweet(
                status.id,
                accountId,
                User.from(status.user),
                status.text,
                status.createdAt,
                status.source,
                status.isFavorited,
                status.isRetweetedByMe,
                status.inReplyToStatusId,
                status.inReplyToScreenName,
                status.inReplyToUserId,
                favoriteCount = status.favoriteCount,
                retweetCount = status.retweetCount,
                displayEntities = extractDisplayEntities(status),
                mediaEntities = extractMediaEntities(status),
                quotedTweetId = status.quotedStatusId,
                quoteTweet = if (status.quotedStatus != null) Tweet.from(status.quotedStatus, accountId) else null,
                displayTextStart = status.displayTextRangeStart,
                displayTextEnd = status.displayTextRangeEnd)
    }
    // The recursion through quoteTweet ends at the first status whose quotedStatus is null, so the
    // nesting depth follows the chain of quotes.
    return tweet
}
