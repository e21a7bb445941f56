/*
 * Decides whether a tweet is caught by user-defined filters, for both the app's Tweet model and
 * twitter4j Status objects. Each subclass turns its filters into a lookup form once, at
 * construction: a regex, a lowercase list or an id list. Empty input leaves that form null, and
 * the matcher then rejects everything. The companion builds one matcher per Filter, and filter and
 * match run statuses through a list of matchers, where a hit by any one counts. All but the client
 * matcher also check the quoted tweet.
 */
package it.tallarel.android.fenix2.filters

import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.tweet.entities.display.HashtagEntity
import it.tallarel.android.fenix2.tweet.entities.display.UrlEntity
import it.tallarel.android.fenix2.tweet.entities.display.UserMentionEntity
import twitter4j.Status
import java.util.regex.Pattern

/**
 * Utility class that provides methods to match a [Status] against a collection of [Filter]
 */
sealed class FilterMatcher {

    /**
     * Whether the given tweet matches the condition of this matcher
     */
    abstract fun matches(tweet: Tweet): Boolean

    abstract fun matches(status: Status): Boolean

    class Keywords(
        vararg keywords: Filter.Keyword
    ) : FilterMatcher() {

        private val filter = if (keywords.isNotEmpty()) {
            // Each keyword is quoted so it matches literally, and the ".*(...).*" wrapper lets
            // whole-string matches() succeed when a keyword appears anywhere. The i and u flags
            // give Unicode case-insensitivity, and s lets .* cross line breaks. For example, "foo"
            // and "a.b" become "(?ius).*(\Qfoo\E|\Qa.b\E).*".
            val joinedPatterns = keywords.map { Pattern.quote(it.keyword) }
                .joinToString(separator = "|", prefix = "(?ius).*(", postfix = ").*") { it }
            joinedPatterns
        } else {
            null
        }

        override fun matches(tweet: Tweet): Boolean {
            // Only the pattern string is stored, so it is turned into a Regex again on every call.
            val regex = (filter ?: return false).toRegex()

            // tweet text
            if (regex.matches(tweet.text)) return true

            // quote tweet text
            tweet.quoteTweet?.let {
                if (regex.matches(it.text)) return true
            }

            // check link display URLs
            return tweet.displayEntities?.filterIsInstance<UrlEntity>()?.any {
                regex.matches(it.displayUrl)
            } ?: false
        }

        override fun matches(status: Status): Boolean {
            val regex = (filter ?: return false).toRegex()

            // tweet text
            if (regex.matches(status.text)) return true

            // quoted tweet text
            status.quotedStatus?.let {
                if (regex.matches(it.text)) return true
            }

            // check link display URLs
            return status.urlEntities.any {
                regex.matches(it.displayURL)
            }
        }

        override fun toString(): String = "FilterMatcher.Keywords($filter)"
    }

    class Clients(vararg clients: Filter.Client) : FilterMatcher() {

        /**
         * Client names are quoted, so each one matches literally; the compiled
         * pattern must match the whole source string, case-insensitively.
         */
        private val pattern = if (clients.isNotEmpty()) {
            // Unlike Keywords, there is no ".*" wrapper and the Pattern is compiled once. A client
            // "Foo" matches the source "foo" but not "via Foo".
            clients.joinToString(
                prefix = "(?iu)(",
                separator = "|",
                postfix = ")",
                transform = { Pattern.quote(it.client) }
            ).let { Pattern.compile(it) }
        } else {
            null
        }

        override fun matches(tweet: Tweet): Boolean {
            return pattern?.matcher(tweet.source)?.matches() ?: false
        }

        override fun matches(status: Status): Boolean {
            return pattern?.matcher(status.source)?.matches() ?: false
        }

        override fun toString(): String = "FilterMatcher.Clients($pattern)"
    }

    class Hashtags(vararg hashtags: Filter.Hashtag) : FilterMatcher() {

        private val filters = if (hashtags.isNotEmpty()) {
            // Hashtags are lowercased here and again on each tweet side, so comparison is exact
            // but case-blind. For example, "Kotlin" catches #KOTLIN but not #KotlinDev.
            hashtags.map { it.hashtag.toLowerCase() }
        } else {
            null
        }

        override fun matches(tweet: Tweet): Boolean {
            val filters = filters ?: return false
            // Both the tweet's and the quote's hashtags are always evaluated, while the Status
            // overload returns as soon as its own hashtags hit.
            val tweetEmbeddedHashtagMatch = tweet.displayEntities
                ?.filterIsInstance<HashtagEntity>()
                ?.any { filters.contains(it.text.toLowerCase()) } ?: false
            val quoteTweetEmbeddedHashtagMatch = tweet.quoteTweet?.displayEntities
                ?.filterIsInstance<HashtagEntity>()
                ?.any { filters.contains(it.text.toLowerCase()) } ?: false

            return tweetEmbeddedHashtagMatch || quoteTweetEmbeddedHashtagMatch
        }

        override fun matches(status: Status): Boolean {
            val filters = filters ?: return false
            val statusHashtagMatch = status.hashtagEntities.any {
                filters.contains(it.text.toLowerCase())
            }
            if (statusHashtagMatch) return true

            val quoteMatch = status.quotedStatus?.hashtagEntities?.any {
                filters.contains(it.text.toLowerCase())
            } ?: false

            return quoteMatch
        }
    }

    class Users(vararg users: Filter.User) : FilterMatcher() {

        private val ids = if (users.isNotEmpty()) {
            users.map { it.userId }
        } else {
            null
        }

        /**
         * A quoted tweet counts if its author, or any user it mentions, is filtered.
         */
        private fun quotedMatches(tweet: Tweet): Boolean {
            val ids = ids ?: return false
            val quoteTweet = tweet.quoteTweet ?: return false
            if (quoteTweet.user.id in ids) return true
            return quoteTweet
                .displayEntities
                ?.filterIsInstance<UserMentionEntity>()
                ?.any { it.userId in ids } ?: false
        }

        private fun quotedMatches(status: Status): Boolean {
            val ids = ids ?: return false
            val quoted = status.quotedStatus ?: return false
            if (quoted.user.id in ids) return true
            return quoted.userMentionEntities.any { it.id in ids }
        }

        /**
         * For the Tweet model only the retweeter is checked. The Status overload instead looks at
         * the retweeted status's author, its mentions and its quote.
         */
        private fun retweetMatches(tweet: Tweet): Boolean {
            val ids = ids ?: return false
            val retweeter = tweet.retweeter ?: return false
            return retweeter.id in ids
        }

        private fun retweetMatches(status: Status): Boolean {
            val ids = ids ?: return false
            val retweetedStatus = status.retweetedStatus ?: return false
            if (retweetedStatus.user.id in ids) return true
            // The quote check runs on the retweeted status, so a quote nested inside a retweet is
            // also examined.
            return retweetedStatus.userMentionEntities.any { it.id in ids } || quotedMatches(retweetedStatus)
        }

        override fun matches(tweet: Tweet): Boolean {
            val ids = ids ?: return false
            if (tweet.user.id in ids) return true
            // The elvis binds tighter than ||, so a null entity list is treated as no mentions,
            // and the retweet and quote checks still run.
            return tweet.displayEntities
                ?.filterIsInstance<UserMentionEntity>()
                ?.any { it.userId in ids } ?: false ||
                    retweetMatches(tweet) ||
                    quotedMatches(tweet)
        }

        override fun matches(status: Status): Boolean {
            val ids = ids ?: return false
            if (status.user.id in ids) return true
            // Checks run in this order: author, mentions, retweet content, then quote. Evaluation
            // stops at the first hit.
            return status.userMentionEntities.any { it.id in ids } || retweetMatches(status) || quotedMatches(status)
        }

    }

    companion object {

        /**
         * Returns the statuses that match none of the given matchers
         */
        fun filter(statuses: List<Status>, matchers: List<FilterMatcher>): List<Status> {
            // With no matchers the same list instance is returned. Otherwise a status is dropped
            // as soon as any matcher reports a hit.
            return if (matchers.isEmpty()) {
                statuses
            } else {
                statuses.filterNot { status -> matchers.any { matcher -> matcher.matches(status) } }
            }
        }

        /**
         * Returns true if the given status matches any of the given matchers
         */
        fun match(status: Status, matchers: List<FilterMatcher>): Boolean {
            // The empty check gives the same result that any() would give on an empty list.
            return if (matchers.isEmpty()) {
                false
            } else {
                matchers.any { matcher -> matcher.matches(status) }
            }
        }

        /**
         * Each matcher wraps exactly one filter. The when has no else branch, so it compiles only
         * while these four cases cover every Filter subtype.
         */
        fun matcher(filter: Filter): FilterMatcher = when (filter) {
            is Filter.Keyword -> Keywords(filter)
            is Filter.Hashtag -> Hashtags(filter)
            is Filter.User -> Users(filter)
            is Filter.Client -> Clients(filter)
        }

    }
}
