/*
 * Builds the displayed text of a direct message. For each valid display entity, the range is
 * either replaced by its display text with a clickable DisplayEntitySpan, or the text is kept and
 * the span is laid over it. Entity indices count code points, so charIndexOf maps them to UTF-16
 * positions. The result goes through emoji processing only when the setting is OREO.
 */
package it.tallarel.android.fenix2.messages

import android.text.SpannableStringBuilder
import android.text.Spanned

import it.tallarel.android.fenix2.data.model.DirectMessage
import it.tallarel.android.fenix2.emoji.EmojiSetting
import it.tallarel.android.fenix2.tweet.DisplayEntitySpan
import it.tallarel.android.fenix2.tweet.processEmojis
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.tweet.entities.display.UrlEntity

fun buildStyledText(message: DirectMessage, colorAccent: Int, emojiSetting: EmojiSetting, onClickListener: (DisplayEntity) -> Unit = {}): CharSequence {
    // Growth from earlier replacements. Code-point entity indices are first mapped onto UTF-16
    // positions of the original text, so only surrogate pairs before an entity shift it.
    var offset = 0
    val length = message.text.length
    val builder = SpannableStringBuilder(message.text.substring(0, length))
    // Null entities and those outside the text are dropped, comparing code-point indices against
    // the UTF-16 length.
    message.displayEntities?.filterNotNull()?.filter {
        it.startIndex >= 0 && it.endIndex <= length
    }?.let { definedEntities ->
        // drop url entities that cover exactly the same range as another entity
        definedEntities
                .minus(definedEntities.filter { entity -> entity is UrlEntity && definedEntities.any { other -> entity != other && entity.startIndex == other.startIndex && entity.endIndex == other.endIndex } })
    }?.forEach {
        val start = offset + charIndexOf(message.text, it.startIndex)
        val end = offset + charIndexOf(message.text, it.endIndex)
        val span = DisplayEntitySpan(it, colorAccent, onClickListener)
        // Entities whose shifted range leaves the builder are skipped without a span.
        if (start >= 0
                && end <= builder.length) {
            val displayText = it.getDisplayText(true)
            if (displayText != null) {
                builder.replace(start, end, displayText)
                if (displayText.isNotBlank()) {
                    // Blank display text is inserted without any span.
                    builder.setSpan(span, start, start + displayText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
                // For example, a 23-char link at 10..33 shown as 11 chars adds -12, moving later
                // entities 12 places left.
                offset += displayText.length - (end - start)
            } else {
                builder.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            }
        }
    }
    return when(emojiSetting) {
        EmojiSetting.OREO -> processEmojis(builder)
        else -> builder
    }
}

private fun charIndexOf(text: String, codePointIndex: Int): Int {
    var index = 0
    var count = 0
    while (count < codePointIndex && index < text.length) {
        index += Character.charCount(text.codePointAt(index))
        count++
    }
    // Indices past the end count one char each; for "a😀b", index 2 gives 3 and index 4 gives 4 + 1
    // = 5.
    return index + (codePointIndex - count)
}
