/*
 * Renders the tweet quoted inside another tweet: its text, author name and @handle, plus either a
 * video or images when media previews are enabled. Accent color, emoji style and the preview
 * setting are read once when the view is constructed. Font size and font family are applied from
 * settings in onFinishInflate, once the children exist. bindTo then picks one of three states:
 * hidden, a not-available message, or the full quoted tweet. In the layout editor, fixed values
 * replace the theme and app settings.
 */
package it.tallarel.android.fenix2.tweet

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.ColorInt

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.emoji.EmojiSetting
import it.tallarel.android.fenix2.settings.FontType
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.isNotVisible
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.utils.extension.getStyledColor

class QuotedTweetView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    @ColorInt
    private val colorAccent = if (isInEditMode) {
        Color.RED
    } else {
        context.getStyledColor(R.attr.colorAccent)
    }

    private val emojiStyle = if (isInEditMode) {
        EmojiSetting.OREO
    } else {
        FenixApp.settings.emojiStyle
    }

    private val showMediaPreviews = if (isInEditMode) {
        true
    } else {
        FenixApp.settings.showMediaPreviews
    }

    // Child views are looked up on every access
    private val tweetNotAvailable: TextView get() = findViewById(R.id.tweetNotAvailable)
    private val quotedTweetText: TextView get() = findViewById(R.id.quotedTweetText)
    private val quotedTweetUserName: TextView get() = findViewById(R.id.quotedTweetUserName)
    private val quotedTweetScreenName: TextView get() = findViewById(R.id.quotedTweetScreenName)
    private val quotedTweetVideo: VideoLayout get() = findViewById(R.id.quotedTweetVideo)
    private val quotedTweetImages: ImageLayout get() = findViewById(R.id.quotedTweetImages)

    private fun updateFontSize() {
        val fontSize = FenixApp.settings.fontSize
        quotedTweetText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                fontSize.quotedText().toFloat())
        quotedTweetUserName.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                fontSize.quotedUsername().toFloat())
        quotedTweetScreenName.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                fontSize.quotedScreenName().toFloat())
    }

    private fun updateFontType() {
        val fontType = FenixApp.settings.fontType
        if (fontType == FontType.DEFAULT) {
            return
        } else {
            val name = fontType.fontName
            with (quotedTweetText) {
                // Keeps each view's current style, such as bold, and only swaps the family; a
                // DEFAULT font type returns early and leaves the layout's typeface untouched.
                typeface = Typeface.create(name, typeface.style)
            }
            with (quotedTweetUserName) {
                typeface = Typeface.create(name, typeface.style)
            }
            with (quotedTweetScreenName) {
                typeface = Typeface.create(name, typeface.style)
            }
        }
    }

    fun bindTo(quotedTweetId: Long?, quotedTweet: Tweet?) {
        // A zero or negative id counts as no id, e.g. id 0 with a null tweet hides the whole view.
        val hasId = (quotedTweetId != null && quotedTweetId > 0)
        if (!hasId && quotedTweet == null) {
            visibility = View.GONE
            return
        }

        // An id without a loaded tweet shows only the not-available message and hides every other
        // child, including both media layouts.
        if (hasId && quotedTweet == null) {
            visibility = View.VISIBLE
            tweetNotAvailable.visible()
            quotedTweetText.gone()
            quotedTweetUserName.gone()
            quotedTweetScreenName.gone()
            quotedTweetVideo.gone()
            quotedTweetImages.gone()
        } else if (quotedTweet != null) {
            visibility = View.VISIBLE
            tweetNotAvailable.gone()
            quotedTweetText.visible()
            quotedTweetUserName.visible()
            quotedTweetScreenName.visible()
            // The fourth argument is the inverse of the preview setting, and the trailing callback
            // does nothing.
            quotedTweetText.text = buildStyledText(
                    quotedTweet,
                    colorAccent,
                    emojiStyle,
                    !showMediaPreviews,
                    { })
            quotedTweetUserName.text = quotedTweet.user.name
            quotedTweetScreenName.text = "@${quotedTweet.user.screenName}"
            if (showMediaPreviews) {
                quotedTweetVideo.bindTo(quotedTweet)
                // Video takes precedence: images are bound only when the video layout is still
                // hidden after binding, so at most one media block is shown.
                if (quotedTweetVideo.isNotVisible()) {
                    quotedTweetImages.bindTo(quotedTweet)
                } else {
                    quotedTweetImages.gone()
                }
            } else {
                quotedTweetVideo.gone()
                quotedTweetImages.gone()
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Fonts are applied here rather than in the constructor because the child views exist only
        // after inflation; edit mode skips this step since it reads app settings.
        if (!isInEditMode) {
            updateFontSize()
            updateFontType()
        }
    }
}
