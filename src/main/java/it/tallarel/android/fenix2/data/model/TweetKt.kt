package it.tallarel.android.fenix2.data.model

import it.tallarel.android.fenix2.tweet.entities.display.extractDisplayEntities
import it.tallarel.android.fenix2.tweet.entities.media.extractMediaEntities

import twitter4j.Status

/**
 * Maps a twitter4j Status to a Tweet, with accountId defaulting to -1 when none is given.
 */
fun Tweet.Companion.from(status: Status, accountId: Long = -1): Tweet {
    var tweet: Tweet
    if (status.isRetweet) {
        val retweetedStatus = status.retweetedStatus

        // A retweet keeps the wrapper's status.id but takes its content, author and counts from
        // retweetedStatus. The retweeting user and time go into retweetedByUser and
        // retweetedByStatusCreatedAt, and the inner id goes into retweetedStatusId.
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
                retweetedByUser = User.from(status.user),
                retweetedByStatusCreatedAt = status.createdAt,
                retweetedStatusId = retweetedStatus.id,
                favoriteCount = retweetedStatus.favoriteCount,
                retweetCount = retweetedStatus.retweetCount,
                entities = extractDisplayEntities(retweetedStatus),
                mediaEntities = extractMediaEntities(retweetedStatus),
                quotedStatusId = retweetedStatus.quotedStatusId,
                quotedTweet = if (retweetedStatus.quotedStatus != null) Tweet.from(retweetedStatus.quotedStatus, accountId) else null,
                displayTextRangeStart = retweetedStatus.displayTextRangeStart,
                displayTextRangeEnd = retweetedStatus.displayTextRangeEnd)
    } else {
        // A plain status fills every field from itself, and the retweet fields keep their
        // defaults.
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
                entities = extractDisplayEntities(status),
                mediaEntities = extractMediaEntities(status),
                quotedStatusId = status.quotedStatusId,
                quotedTweet = if (status.quotedStatus != null) Tweet.from(status.quotedStatus, accountId) else null,
                displayTextRangeStart = status.displayTextRangeStart,
                displayTextRangeEnd = status.displayTextRangeEnd)
    }
    // A quoted status is converted recursively with the same accountId, so nested quotes come out
    // as nested Tweets.
    return tweet
}
