package it.tallarel.android.fenix2.compose

import com.twitter.twittertext.Validator
import it.tallarel.android.fenix2.compose.ComposePresenter.Companion.MAX_LENGTH

object TweetStorm {

    private val validator = Validator()

    /**
     * Split a tweet taking care of tweet chains
     */
    fun split(statusUpdate: StatusUpdate): List<String> {
        // Words are split on any run of whitespace after trimming, so runs of spaces or newlines
        // collapse to a single space in every chunk.
        val tweetSegments = statusUpdate
                .text.trim()
                .split("\\s+".toRegex())
        val tweets = ArrayList<String>()
        var previousBreakPoint = 0
        (1..tweetSegments.size).forEach {
            val segmentText = tweetSegments.subList(previousBreakPoint, it).joinToString(separator = " ")
            // When adding word it-1 pushes the chunk over the limit, the chunk ends just before
            // that word, and that word starts the next one.
            if (validator.getTweetLength(segmentText) > MAX_LENGTH) {
                tweets.add(tweetSegments.subList(previousBreakPoint, it - 1).joinToString(separator = " "))
                previousBreakPoint = it - 1
            }
        }
        // The words remaining after the last break, even a single one, form the last chunk.
        if (previousBreakPoint < tweetSegments.size) {
            tweets.add(tweetSegments.subList(previousBreakPoint, tweetSegments.size).joinToString(separator = " "))
        }
        return tweets

    }

    fun splitWithIndicator(statusUpdate: StatusUpdate): List<String> {
        val tweetSegments = statusUpdate
                .text.trim()
                .split("\\s+".toRegex())
        val tweets = ArrayList<String>()
        var previousBreakPoint = 0
        var breakPoint = 1
        // The prefix counts toward the length, and its width grows with the chunk number, for
        // example "9/ " versus "10/ ".
        while (breakPoint <= tweetSegments.size) {
            val segmentText = tweetSegments.subList(previousBreakPoint, breakPoint)
                    .joinToString(separator = " ", prefix = "${tweets.size + 1}/ ")
            // A chunk keeps at least one word, so a word longer than the limit is a chunk of its own.
            if (validator.getTweetLength(segmentText) > MAX_LENGTH && breakPoint - 1 > previousBreakPoint) {
                breakPoint -= 1
                var prefixedSegmentText = tweetSegments.subList(previousBreakPoint, breakPoint)
                        .joinToString(separator = " ", prefix = "${tweets.size + 1}/ ")

                // step back until the segment with its prefix fits
                while (breakPoint > previousBreakPoint + 1 && validator.getTweetLength(prefixedSegmentText) > MAX_LENGTH) {
                    breakPoint -= 1
                    prefixedSegmentText = tweetSegments.subList(previousBreakPoint, breakPoint)
                            .joinToString(separator = " ", prefix = "${tweets.size + 1}/ ")
                }
                tweets.add(prefixedSegmentText)
                // The next chunk starts at the word that did not fit, and scanning resumes one
                // word further on.
                previousBreakPoint = breakPoint++
                continue
            }
            breakPoint++
        }
        // The words after the last break, already measured by the loop, are the last chunk.
        if (previousBreakPoint < tweetSegments.size) {
            tweets.add(tweetSegments.subList(previousBreakPoint, tweetSegments.size)
                    .joinToString(separator = " ", prefix = "${tweets.size + 1}/ "))
        }
        return tweets
    }

}
