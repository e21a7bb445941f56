/*
 * Builds a clickable, styled version of a user's profile description. The twitter-text Extractor
 * finds the entities, and URL entities are copied with display and expanded URLs taken from the
 * user's description URL entities. Each range is then replaced or given a DescriptionEntitySpan,
 * whose click is mapped to a DisplayEntity and passed to onClickListener. A running offset keeps
 * later ranges aligned after URL text changes length.
 */
package it.tallarel.android.fenix2.tweet

import android.text.SpannableStringBuilder
import android.text.Spanned

import androidx.annotation.ColorInt

import com.twitter.twittertext.Extractor

import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.emoji.EmojiSetting
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.tweet.entities.display.HashtagEntity
import it.tallarel.android.fenix2.tweet.entities.display.UrlEntity
import it.tallarel.android.fenix2.tweet.entities.display.UserMentionEntity
import it.tallarel.android.fenix2.user.DescriptionEntitySpan

fun User.buildUserClickableDescription(
        @ColorInt colorAccent: Int,
        emojiStyle: EmojiSetting,
        onClickListener: (DisplayEntity) -> Unit = {}
): CharSequence {
    val user = this
    val description = SpannableStringBuilder(user.description)

    val descEntities = Extractor().extractEntitiesWithIndices(user.description)
            .map {
                if (it.type == Extractor.Entity.Type.URL) {
                    val extracted = Extractor.Entity(it.start, it.end, it.value, it.type)
                    // Matching is on the raw URL text. With no match, both fields fall back to
                    // that text, so the replacement below keeps its length.
                    val matching = user.descriptionUrlEntities?.find { it.url == extracted.value }

                    extracted.displayURL = matching?.displayURL ?: it.value
                    extracted.expandedURL = matching?.expandedURL ?: it.value
                    extracted
                } else {
                    it
                }
            }

    // One listener is shared by every span. Entity types other than hashtag, URL and mention map
    // to null and never reach onClickListener.
    val clickListener: (Extractor.Entity) -> Unit = { entity ->
        val mappedEntity = when (entity.type) {
            Extractor.Entity.Type.HASHTAG -> {
                HashtagEntity(entity.value, entity.start, entity.end)
            }
            Extractor.Entity.Type.URL -> {
                UrlEntity(entity.displayURL, entity.displayURL, entity.expandedURL, entity.start, entity.end)
            }
            Extractor.Entity.Type.MENTION -> {
                UserMentionEntity(-1, entity.value, entity.value, entity.start, entity.end)
            }
            else -> null
        }

        mappedEntity?.apply { onClickListener(this) }
    }

    // Shift of later entities caused by replacing URLs with their display text
    var offset = 0

    descEntities
            .filterNotNull()
            .forEach { entity ->
                val start = entity.start + offset
                val end = entity.end + offset
                val span = DescriptionEntitySpan(entity, colorAccent, clickListener)

                // An entity whose shifted end lies past the current text is skipped instead of
                // being replaced out of range.
                if (description.length >= end) {
                    if (entity.displayURL != null) {
                        description.replace(start, end, entity.displayURL)
                        if (!entity.displayURL!!.isBlank()) {
                            description.setSpan(span, start, start + entity.displayURL!!.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        }
                        // Adds this replacement's length change. For example, a URL at 10..33
                        // shown as 13 characters gives 10 + 13 - 33 = -10, moving every later
                        // entity ten places left.
                        offset += entity.start + entity.displayURL!!.length - entity.end
                    } else {
                        description.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    }
                }
            }

    // Only the OREO emoji setting passes the text through processEmojis.
    return when (emojiStyle) {
        EmojiSetting.OREO -> description.processEmojis()
        else -> description
    }
}
