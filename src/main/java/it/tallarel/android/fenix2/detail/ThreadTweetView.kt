/*
 * Shows one tweet from a thread as a custom ViewGroup that stacks its body text and at most one
 * media attachment top to bottom. bindTo fills the body text and picks which attachment to show,
 * from settings read once at construction and from what each attachment's own bindTo leaves
 * visible. onMeasure adds up the heights of the visible children in a fixed order, and onLayout
 * places them in that same order. onFinishInflate has to run before any binding, because it sets
 * the image height, the click, long-click and peek forwarding, and the text font.
 */
package it.tallarel.android.fenix2.detail

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.emoji.EmojiSetting
import it.tallarel.android.fenix2.peek.PeekEvent
import it.tallarel.android.fenix2.settings.FontType
import it.tallarel.android.fenix2.tweet.AutoplayLayout
import it.tallarel.android.fenix2.tweet.ImageLayout
import it.tallarel.android.fenix2.tweet.TweetViewEvent
import it.tallarel.android.fenix2.tweet.VideoLayout
import it.tallarel.android.fenix2.tweet.buildStyledText
import it.tallarel.android.fenix2.util.getHeightWithMargins
import it.tallarel.android.fenix2.util.getMeasuredHeightWithMargins
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.isNotVisible
import it.tallarel.android.fenix2.util.isVisible
import it.tallarel.android.fenix2.util.layoutView
import it.tallarel.android.fenix2.widget.ClickableTextView
import it.tallarel.android.utils.extension.getStyledColor
import timber.log.Timber

/**
 * Lays out a tweet's text followed by its image, video and autoplay attachments,
 * stacked vertically.
 */
class ThreadTweetView(context: Context, attributeSet: AttributeSet?) : ViewGroup(context, attributeSet) {

    /**
     * Until a caller sets a listener, text and media events are only logged as warnings, so a
     * missing listener fails quietly and does not crash.
     */
    private var onEventListener: (TweetViewEvent) -> Unit = {
        Timber.w("ThreadTweetView onEventListener not implemented")
    }
    private var onPeekListener: (PeekEvent) -> Unit = { Timber.w("ThreadTweetView onPeekListener not implemented") }

    fun setOnEventListener(listener: (TweetViewEvent) -> Unit) {
        onEventListener = listener
    }

    fun setOnPeekListener(listener: (PeekEvent) -> Unit) {
        onPeekListener = listener
    }

    /**
     * These values are read once when the view is built, so later changes to the app settings only
     * reach views that are created afterwards; in edit mode fixed values stand in for
     * FenixApp.settings.
     */
    private val colorAccent = context.getStyledColor(R.attr.colorAccent)
    private val showMediaPreviews = if (isInEditMode) true else FenixApp.settings.showMediaPreviews
    private val autoplayMedia = if (isInEditMode) true else FenixApp.settings.autoplayMedia
    private val emojiStyle = if (isInEditMode) EmojiSetting.OREO else FenixApp.settings.emojiStyle

    /**
     * Kept so that the long-click peek handlers set in onFinishInflate can send the tweet bound
     * most recently; it is null until bindTo is called.
     */
    private var currentTweet: Tweet ?= null

    /**
     * Each of these getters calls findViewById on every access and caches nothing, so the children
     * must exist once the view is inflated, with exactly these ids and types.
     */
    private val bodyText: ClickableTextView
        get() = findViewById(R.id.text)
    private val imageAttachment: ImageLayout
        get() = findViewById(R.id.images)
    private val videoAttachment: VideoLayout
        get() = findViewById(R.id.video)
    private val autoplayAttachment: AutoplayLayout
        get() = findViewById(R.id.autoplay)

    /**
     * The body and the attachment choice come from the settings fields; listeners are not attached
     * here, so binding the same view again for another tweet only swaps its content.
     */
    fun bindTo(tweet: Tweet) {
        currentTweet = tweet

        // The last argument tells the text builder whether media previews are turned off, and
        // tapping an entity in the text is forwarded as DisplayEntityClick.
        val body = buildStyledText(
                tweet,
                colorAccent,
                emojiStyle,
                !showMediaPreviews
        ) { onEventListener(TweetViewEvent.DisplayEntityClick(it)) }

        bodyText.apply {
            // Text that is empty or only whitespace hides the text view, so onMeasure and onLayout
            // give it no space at all.
            if (!body.isBlank()) {
                bodyText.visibility = View.VISIBLE
                bodyText.text = body
            } else bodyText.visibility = View.GONE
        }

        when {
            !showMediaPreviews -> {
                gone(imageAttachment)
                gone(videoAttachment)
                gone(autoplayAttachment)
            }

            // With autoplay off, video comes first and images are only a fallback: if binding the
            // video leaves it not visible, the image layout is bound instead, otherwise images are
            // hidden so that only one attachment shows.
            !autoplayMedia -> {
                gone(autoplayAttachment)
                videoAttachment.bindTo(tweet)
                if (isNotVisible(videoAttachment)) {
                    imageAttachment.bindTo(tweet)
                } else {
                    gone(imageAttachment)
                }
            }

            // This branch is reached only when previews are on and autoplay is on, so the
            // condition always holds here. The fallback order is autoplay, then video, then
            // images, with each step bound only when the one before it is left not visible.
            autoplayMedia -> {
                gone(videoAttachment)
                gone(imageAttachment)
                autoplayAttachment.bindTo(tweet)
                if (isNotVisible(autoplayAttachment)) {
                    videoAttachment.bindTo(tweet)
                    if (isNotVisible(videoAttachment)) {
                        imageAttachment.bindTo(tweet)
                    } else {
                        gone(imageAttachment)
                    }
                }
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Setting this before the first measure fixes the image attachment at the wide-row height,
        // whatever the height given in the layout XML.
        imageAttachment.layoutParams.height =
                resources.getDimension(R.dimen.tweet_row_wide_images_height).toInt()
        imageAttachment.setCompactLayout(false)

        bodyText.isClickable = true
        bodyText.setPressedColor(colorAccent)
        bodyText.setEntityLongClick {
            onEventListener(TweetViewEvent.DisplayEntityLongClick(it))
        }

        // The quotedTweet view is looked up only once, here, and is not one of the children
        // measured or laid out in this class.
        findViewById<View>(R.id.quotedTweet).setOnClickListener { onEventListener(TweetViewEvent.QuotedTweetClick) }

        imageAttachment.setClickListener { it, view ->
            onEventListener(TweetViewEvent.MediaEntityClick(it, view))
        }
        videoAttachment.setClickListener {
            onEventListener(TweetViewEvent.MediaEntityClick(it))
        }
        autoplayAttachment.setClickListener { it, l ->
            onEventListener(TweetViewEvent.MediaEntityClick(it, null, l))
        }

        imageAttachment.setLongClickListener {
            onPeekListener(PeekEvent.ImagePeek(it, currentTweet))
        }
        videoAttachment.setLongClickListener {
            onPeekListener(PeekEvent.VideoPeek(it, currentTweet))
        }

        autoplayAttachment.playerView.resizeMode = 1

        // The font size is applied before the font type, and updateFontType keeps the current
        // style of the typeface, so bold or italic from the layout is kept.
        updateFontSize()
        updateFontType()
    }

    /**
     * Both overrides make children carry MarginLayoutParams, which the margin-aware measuring and
     * the getHeightWithMargins helpers rely on.
     */
    override fun generateDefaultLayoutParams() =
            MarginLayoutParams(MarginLayoutParams.MATCH_PARENT,
                    MarginLayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(attrs: AttributeSet) = MarginLayoutParams(context, attrs)

    /**
     * Children are stacked downward from paddingTop in a fixed order. The text is inset by the
     * horizontal padding, while the attachments start at x = 0 and span the full width. For
     * example, with paddingTop 8 and a 40 px text view without margins, the text goes at top 8 and
     * a visible image goes at top 48.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var currentTop = paddingTop

        val width = right - left
        val contentWidth = width - paddingRight - paddingLeft

        if (isVisible(bodyText)) {
            bodyText.layoutView(paddingLeft, currentTop, contentWidth, bodyText.measuredHeight)
            currentTop += bodyText.getHeightWithMargins()
        }

        if (isVisible(imageAttachment)) {
            imageAttachment.layoutView(0, currentTop, width, imageAttachment.measuredHeight)
            currentTop += imageAttachment.getHeightWithMargins()
        }

        if (isVisible(videoAttachment)) {
            videoAttachment.layoutView(0, currentTop, width, videoAttachment.measuredHeight)

            currentTop += videoAttachment.getHeightWithMargins()
        }

        if (isVisible(autoplayAttachment)) {
            autoplayAttachment.layoutView(0, currentTop, width, autoplayAttachment.measuredHeight)
            autoplayAttachment.getHeightWithMargins()
        }
    }

    /**
     * The measured height is the sum of the visible children's heights with their margins, plus
     * the vertical padding. For example, with 8 px padding top and bottom, a 40 px text view and a
     * 200 px image, it is 256. The width always takes the full size of the incoming spec.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val contentWidth = MeasureSpec.getSize(widthMeasureSpec)

        // Keep track of the current measured height as we measure each
        // individual view
        var currentHeight = 0

        if (isVisible(bodyText)) {
            doMeasureChildWithMargins(bodyText, widthMeasureSpec, 0, heightMeasureSpec,
                    0)
            currentHeight += bodyText.getMeasuredHeightWithMargins()
        }

        if (isVisible(imageAttachment)) {
            // The height used so far is passed on, so each later child is measured against what is
            // left of the parent height spec.
            doMeasureChildWithMargins(imageAttachment, widthMeasureSpec, 0,
                    heightMeasureSpec, currentHeight)
            currentHeight += imageAttachment.getMeasuredHeightWithMargins()
        }

        if (isVisible(videoAttachment)) {
            doMeasureChildWithMargins(videoAttachment, widthMeasureSpec, 0,
                    heightMeasureSpec, currentHeight, true)
            currentHeight += videoAttachment.getMeasuredHeightWithMargins()
        }

        if (isVisible(autoplayAttachment)) {
            doMeasureChildWithMargins(autoplayAttachment, widthMeasureSpec, 0,
                    heightMeasureSpec,
                    currentHeight, true)
            currentHeight += autoplayAttachment.getMeasuredHeightWithMargins()
        }

        doSetMeasuredDimension(contentWidth, currentHeight + paddingTop + paddingBottom)
    }

    /**
     * These public wrappers only pass their arguments on to the protected or private measuring
     * methods.
     */
    fun doMeasureChildWithMargins(
        child: View,
        parentWidthMeasureSpec: Int,
        widthUsed: Int,
        parentHeightMeasureSpec: Int,
        heightUsed: Int,
        ignorePadding: Boolean = false
    ) {
        measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed,
                parentHeightMeasureSpec, heightUsed, ignorePadding)
    }

    fun doSetMeasuredDimension(measuredWidth: Int, measuredHeight: Int) {
        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    private fun measureChildWithMargins(
        child: View,
        parentWidthMeasureSpec: Int,
        widthUsed: Int,
        parentHeightMeasureSpec: Int,
        heightUsed: Int,
        ignorePadding: Boolean = false
    ) {
        // When ignorePadding is true, the child spec takes away only the child's margins and the
        // used size, not the parent's padding, so video and autoplay can be measured at the full
        // width that onLayout gives them.
        if (ignorePadding) {
            val lp = child.layoutParams as MarginLayoutParams

            val childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec,
                    lp.leftMargin + lp.rightMargin + widthUsed, lp.width)
            val childHeightMeasureSpec = getChildMeasureSpec(parentHeightMeasureSpec,
                    lp.topMargin + lp.bottomMargin + heightUsed, lp.height)

            child.measure(childWidthMeasureSpec, childHeightMeasureSpec)
        } else {
            // With five arguments this resolves to the inherited
            // ViewGroup.measureChildWithMargins, which also takes away the parent's padding.
            measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed,
                    parentHeightMeasureSpec, heightUsed)
        }
    }

    private fun updateFontSize() {
        // In the layout editor FenixApp.settings is not read, and the text size and typeface from
        // XML are left as they are.
        if (isInEditMode) return
        bodyText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                FenixApp.settings.fontSize.tweetText())
    }

    private fun updateFontType() {
        if (isInEditMode) return
        val fontType = FenixApp.settings.fontType
        // The DEFAULT font type keeps the typeface from the layout; any other type creates its
        // family by name with the current text style.
        if (fontType == FontType.DEFAULT) return
        val fontName = fontType.fontName
        bodyText.typeface = Typeface.create(fontName, bodyText.typeface.style)
    }
}
