/*
 * Finds the mention or list reference that the cursor is inside, using the twitter-text patterns.
 * Text that is blank, or that has no '@' and no other accepted at-sign character, returns null
 * before any regex runs.
 */
package it.tallarel.android.fenix2.compose

import com.twitter.twittertext.Extractor
import com.twitter.twittertext.Regex

class UserExtractor : Extractor(){

    fun extract(
            text: String?,
            cursorPosition: Int
    ): Extractor.Entity? {

        if (text == null || text.isBlank()) {
            return null
        }

        if (!text.toCharArray().any { it == '@' || it == 65312.toChar() }) {
            return null
        }

        val matcher = Regex.VALID_MENTION_OR_LIST.matcher(text)

        // Matches are checked from left to right, and the loop stops at the first one that starts
        // after the cursor. A match is taken only when start <= cursorPosition <= end, e.g. cursor
        // 5 with a match spanning 2..8.
        while (matcher.find() && matcher.start() <= cursorPosition) {
            // not the right entity, continue searching
            if (matcher.start() > cursorPosition || matcher.end() < cursorPosition) {
                continue
            }

            val after = text.substring(matcher.end())
            // If the text right after the match fits the invalid-end pattern, this match is
            // rejected and the search goes on.
            if (Regex.INVALID_MENTION_MATCH_END.matcher(after).find()) {
                // if the mentions is invalid, continue searching
                continue
            }
            return if (matcher.group(4) == null) { // Mention
                Extractor.Entity(matcher, Extractor.Entity.Type.MENTION, 3)
            } else { // List
                // A list entity starts one character before group 3 and runs to the end of group
                // 4, but it is still typed MENTION.
                Extractor.Entity(
                        matcher.start(3) - 1, matcher.end(4), matcher.group(3),
                        matcher.group(4), Extractor.Entity.Type.MENTION)
            }
        }

        return null
    }

}
