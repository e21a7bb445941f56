package it.tallarel.android.fenix2.tweet

import android.text.SpannableStringBuilder
import android.text.Spanned
import androidx.annotation.ColorInt
import androidx.emoji.text.EmojiCompat
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.emoji.EmojiSetting
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.tweet.entities.display.DisplayMediaEntity

/**
 * Cuts the tweet to its display range, replaces entities with display text and makes them
 * clickable.
 */
fun buildStyledText(
    tweet: Tweet,
    @ColorInt colorAccent: Int,
    emojiStyle: EmojiSetting,
    showImageEntities: Boolean = false,
    onClickListener: (DisplayEntity) -> Unit = {}
): CharSequence {

    //offset due to the use of codepoints instead of UTF-16 code units
    val startOffset = tweet.text.length - tweet.text.codePointCount(0, tweet.text.length)

    //a negative display start is treated as the beginning of the text
    val start = if (tweet.displayTextStart < 0) 0 else tweet.displayTextStart

    //there are images and are one of the displayEntities -> use original string
    //full text without images - > use display indexes - > fallback to original string
    val hasImages = tweet.displayEntities?.filterIsInstance<DisplayMediaEntity>()?.isNotEmpty() ?: false
    // Only end is shifted by startOffset, which counts the surrogate pairs of the whole text.
    // Example: 10 chars holding one emoji give startOffset 1, so a display end of 9 becomes 10.
    val end = when {
        showImageEntities && hasImages -> tweet.text.length
        // Display end is shifted by startOffset to convert code points to UTF-16 units, and falls
        // back to full length if out of range.
        tweet.displayTextEnd < 0 || tweet.displayTextEnd + startOffset > tweet.text.length -> tweet.text.length
        else -> tweet.displayTextEnd + startOffset
    }

    // Entity indices stay relative to the full text, while this substring starts at start.
    val text = tweet.text.substring(start, end)

    var replacedLength = 0
    // Only for replies is start subtracted, mapping full-text indices onto the substring. Example:
    // with start 12, an entity at 20 lands at 8.
    if (tweet.isReply) {
        replacedLength -= start
    }

    // replace entities with their display text and make them clickable
    val ssb = SpannableStringBuilder(text)
    // An entity passes if it lies wholly inside [start, end]; media entities pass regardless when
    // image entities are shown.
    tweet.displayEntities?.filterNotNull()
        ?.filter { it.startIndex >= start && it.endIndex <= end || (showImageEntities && it is DisplayMediaEntity) }
        ?.forEach { displayEntity ->

            val startEntityIndex = replacedLength + displayEntity.startIndex
            val endEntityIndex = replacedLength + displayEntity.endIndex

            val span = DisplayEntitySpan(displayEntity, colorAccent, onClickListener)

            // Entities that fall outside the current builder after shifting are skipped, never
            // replaced.
            if (startEntityIndex >= 0 && endEntityIndex <= ssb.length) {
                // Display text depends on showImageEntities, the same flag that lets media
                // entities past the range filter.
                displayEntity.getDisplayText(showImageEntities)?.let { displayText ->
                    ssb.replace(startEntityIndex, endEntityIndex, displayText)
                    // A blank display text removes the entity without leaving a clickable span.
                    if (!displayText.isBlank()) {
                        ssb.setSpan(
                            span,
                            startEntityIndex, startEntityIndex + displayText.length,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                    }

                    // Original length is taken from the entity's indices, not from the builder.
                    val originalEntityLength = displayEntity.endIndex - displayEntity.startIndex
                    val finalEntityLength = displayText.length
                    // Example: a 23-char link shown as 15 chars shifts later entities left by 8.
                    replacedLength += (finalEntityLength - originalEntityLength)
                } ?: run {
                    // With no display text the original characters stay and only the span is
                    // added.
                    ssb.setSpan(
                        span,
                        startEntityIndex, endEntityIndex,
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                    )
                }
            }
        }

    //process emojis if required
    return when (emojiStyle) {
        EmojiSetting.OREO -> processEmojis(ssb)
        else -> ssb
    }
}

/**
 * When EmojiCompat is not initialised or not loaded, it throws IllegalStateException and the text
 * comes back unchanged.
 */
fun processEmojis(sequence: CharSequence): CharSequence =
    try {
        EmojiCompat.get().process(sequence)
    } catch (e: IllegalStateException) {
        sequence
    }

/**
 * The same as processEmojis(sequence), for the callers that call it on the text.
 */
@JvmName("processEmojisOf")
fun CharSequence.processEmojis(): CharSequence = processEmojis(this)
