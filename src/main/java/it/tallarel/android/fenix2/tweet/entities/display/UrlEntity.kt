/*
 * Link span that holds the short url, its display form and the resolved target. Its display text
 * is empty when the target is a single-tweet link, unless forceShow is set.
 */
package it.tallarel.android.fenix2.tweet.entities.display

class UrlEntity(
        val url: String,
        val displayUrl: String,
        val resolvedUrl: String,
        startIndex: Int,
        endIndex: Int
) : DisplayEntity(startIndex, endIndex) {

    override fun getDisplayText(forceShow: Boolean): String =
            if (forceShow || !twitterUrl.matches(resolvedUrl)) displayUrl else ""

    override fun equals(other: Any?): Boolean = (other is UrlEntity) && (other.url == url) &&
            (other.displayUrl == displayUrl) && (other.resolvedUrl == resolvedUrl) &&
            (other.startIndex == startIndex) && (other.endIndex == endIndex)

    companion object {
        // Matches links to a single tweet
        val twitterUrl = "^https://twitter.com/.*/status/.*$".toRegex()
    }
}
