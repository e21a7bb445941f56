/*
 * Finds the hashtag that the cursor lies in or touches, using twitter-text's hashtag patterns, and
 * returns null when there is none.
 */
package it.tallarel.android.fenix2.compose

import com.twitter.twittertext.Extractor
import com.twitter.twittertext.Regex

class HashtagExtractor: Extractor() {
  fun extract(text: String?, cursor: Int): Entity? {
    text?: return null
    if (text.isEmpty()) return null

    // Returns early when neither the ASCII nor the fullwidth hash sign occurs.
    if (text.toCharArray().none { it == '#' || it == '\uFF03' }) return null

    val hashtagMatcher = Regex.VALID_HASHTAG.matcher(text)
    // Matches are scanned left to right until one starts past the cursor. A match counts only if
    // the cursor lies within start..end inclusive and the text after it is not an invalid hashtag
    // ending.
    while (hashtagMatcher.find() && hashtagMatcher.start() <= cursor) {
      if (hashtagMatcher.start() <= cursor && hashtagMatcher.end() >= cursor) {
        val after = text.substring(hashtagMatcher.end())
        if (!Regex.INVALID_HASHTAG_MATCH_END.matcher(after).find()) {
          return Entity(hashtagMatcher, Entity.Type.HASHTAG, 3)
        }
      }
    }
    return null
  }
}
