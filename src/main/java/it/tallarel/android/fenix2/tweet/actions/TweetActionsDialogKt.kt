/*
 * Replaces t.co-style URL entity spans in the tweet text with their resolved URLs, for sharing and
 * copying.
 */
@file:JvmName("TweetActionsDialogKt")

package it.tallarel.android.fenix2.tweet.actions

import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.tweet.entities.display.UrlEntity

fun buildTweetDisplayText(tweet: Tweet): String {
    val sb = StringBuilder(tweet.text)
    // Length change caused by earlier replacements, applied to later entity indices
    var offset = 0

    tweet.displayEntities?.filterNotNull()?.filter { it is UrlEntity }?.forEach {
        val start = it.startIndex + offset
        val end = it.endIndex + offset

        // Skips entities whose shifted end exceeds the text.
        if (end <= sb.length) {
            val resolvedUrl = (it as UrlEntity).resolvedUrl
            sb.replace(start, end, resolvedUrl)
            // For example, span 10..33 resolved to 40 chars adds 17, shifting a later start 50 to
            // 67.
            offset += it.startIndex + resolvedUrl.length - it.endIndex
        }
    }

    return sb.toString()
}
