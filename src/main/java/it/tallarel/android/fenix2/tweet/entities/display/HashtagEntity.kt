/*
 * Hashtag span that equals another hashtag only when its text, startIndex and endIndex all match.
 */
package it.tallarel.android.fenix2.tweet.entities.display

class HashtagEntity(
        val text: String,
        startIndex: Int,
        endIndex: Int
) : DisplayEntity(startIndex, endIndex) {
    override fun equals(other: Any?): Boolean = (other is HashtagEntity) && (other.text == text) &&
            (other.startIndex == startIndex) && (other.endIndex == endIndex)
}
