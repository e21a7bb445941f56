/*
 * Lays out one tweet row in a condensed form on behalf of the TweetView passed in, which hands its
 * inflate, measure and layout steps to this object. onFinishInflate first shrinks paddings and
 * margins and makes the media views small squares. onMeasure then measures each visible child and
 * sets the parent's size, and onLayout places the children using those measured sizes, so a
 * measure pass must come before layout. The row has an avatar column on the left, a timestamp at
 * the right edge, names beside the avatar, a media column on the right, and a text column between
 * them; the action bar or a bottom filler sits below the taller column. The inherited showFullName
 * and showUsername flags decide which name views take part.
 */
package it.tallarel.android.fenix2.tweet.layout

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.tweet.AutoplayLayout
import it.tallarel.android.fenix2.tweet.ImageLayout
import it.tallarel.android.fenix2.tweet.TweetView
import it.tallarel.android.fenix2.tweet.VideoLayout
import it.tallarel.android.fenix2.ui.widget.AvatarView
import it.tallarel.android.fenix2.util.getHeightWithMargins
import it.tallarel.android.fenix2.util.getMeasuredHeightWithMargins
import it.tallarel.android.fenix2.util.getMeasuredWidthWithMargins
import it.tallarel.android.fenix2.util.getWidthWithMargins
import it.tallarel.android.fenix2.util.layoutView
import it.tallarel.android.fenix2.util.isVisible
import it.tallarel.android.fenix2.widget.ClickableTextView
import it.tallarel.android.utils.extension.dpToPixel

/**
 * Holds no view references; every step looks its children up again with findViewById on the
 * parent, so each call works on the views attached at that moment.
 */
class CondensedLayout(parent: TweetView) : TweetLayout(parent) {

    /**
     * Vertical offset of 1dp, truncated to whole pixels, that onLayout uses to drop the screen
     * name below the top of the name row; it is lazy because it needs the parent's context.
     */
    private val userScreenNameDelta by lazy { parent.context.dpToPixel(1).toInt() }

    /**
     * Returns false in every case for this layout.
     */
    override fun hasWideContent(): Boolean {
        return false
    }

    /**
     * Trims spacing to make the row shorter: 8dp top padding on tweetContainer, 2dp above the text
     * and below the screen name, a 12dp bottom filler and square media boxes. The new margins take
     * effect in the next measure pass.
     */
    override fun onFinishInflate() {
        parent.findViewById<TweetView>(R.id.tweetContainer).run {
            // Only the top padding changes; left, right and bottom are passed back from the view's
            // current values.
            setPadding(paddingLeft, this@CondensedLayout.parent.context.dpToPixel(8).toInt(),
                    paddingRight, paddingBottom)
        }

        parent.findViewById<ClickableTextView>(R.id.text)
                .marginLayoutParams().run {
                    topMargin = parent.context.dpToPixel(2).toInt()
                }

        parent.findViewById<TextView>(R.id.userScreenName).marginLayoutParams().run {
            bottomMargin = parent.context.dpToPixel(2).toInt()
        }

        // bottomPadding may be absent, so its height is set only when the lookup finds it.
        if (parent.findViewById<View>(R.id.bottomPadding) != null) {
            parent.findViewById<View>(R.id.bottomPadding).marginLayoutParams().run {
                height = parent.context.dpToPixel(12).toInt()
            }
        }

        // Read as a float dimension and truncated to whole pixels; it is used for both width and
        // height, so every media view is square.
        val compactMediaDimens = parent.resources
                .getDimension(R.dimen.tweet_row_compact_images_height)
                .toInt()

        val spacingNormal = parent.resources.getDimension(R.dimen.spacing_normal).toInt()

        parent.findViewById<ImageLayout>(R.id.images)
                .setCompactLayout(true)

        parent.findViewById<ImageLayout>(R.id.images).run {
            // The cast expects MarginLayoutParams; any other params type throws ClassCastException
            // here.
            with(layoutParams as ViewGroup.MarginLayoutParams) {
                height = compactMediaDimens
                width = compactMediaDimens
                marginStart = spacingNormal
            }
        }

        parent.findViewById<VideoLayout>(R.id.video).run {
            with(layoutParams as ViewGroup.MarginLayoutParams) {
                height = compactMediaDimens
                width = compactMediaDimens
                marginStart = spacingNormal
            }
        }

        parent.findViewById<AutoplayLayout>(R.id.autoplay).run {
            with(layoutParams as ViewGroup.MarginLayoutParams) {
                height = compactMediaDimens
                width = compactMediaDimens
                marginStart = spacingNormal
            }
        }

        // update preview media size
        parent.findViewById<View>(R.id.webPreview).findViewById<View>(R.id.image)?.let { view ->
            view.run {
                // The web preview image gets a minimum height of 50dp and a width of 60dp; it is
                // looked up inside webPreview, and the let skips both settings when no such child
                // exists.
                minimumHeight = this@CondensedLayout.parent.context.dpToPixel(50).toInt()
            }
            view.layoutParams?.let {
                it.width = parent.context.dpToPixel(60).toInt()
            }
        }
    }

    /**
     * Places children using the sizes from the last onMeasure. Two running offsets drive it:
     * textMarginTop is the bottom of the text column and textAreaTop the bottom of the media
     * column. The larger of the two becomes the top of the action bar or the bottom filler.
     * Coordinates are relative to the parent, so right - left is its full width.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var textAreaTop = parent.paddingTop

        // The avatar sits at the top-left padding corner, and every text column x position is
        // measured from its width with margins.
        parent.findViewById<AvatarView>(R.id.profileImage).run {
            layoutView(this, this@CondensedLayout.parent.paddingLeft, textAreaTop, this.measuredWidth, this.measuredHeight)
        }

        if (parent.findViewById<ImageView>(R.id.verifiedBadge).isVisible) {

            parent.findViewById<ImageView>(R.id.verifiedBadge).run {
                // The badge overlaps the avatar's bottom-right corner by two thirds of its own
                // size; the division runs first, so a 30px badge and a 31px badge both shift 20px
                // (31 / 3 = 10, times 2).
                val bX = this@CondensedLayout.parent.findViewById<AvatarView>(R.id.profileImage).right - this.measuredWidth / 3 * 2
                val bY = this@CondensedLayout.parent.findViewById<AvatarView>(R.id.profileImage).bottom - this.measuredHeight / 3 * 2
                layoutView(this, bX, bY, this.measuredWidth, this.measuredHeight)
            }

        }

        // The timestamp is right-aligned: its x is the parent width minus the right padding minus
        // its own width with margins, and it sits level with the avatar top.
        parent.findViewById<TextView>(R.id.timestamp).run {
            layoutView(this, right - left - this@CondensedLayout.parent.paddingRight - getMeasuredWidthWithMargins(this),
                    textAreaTop, this.measuredWidth, this.measuredHeight)
        }

        parent.findViewById<ImageView>(R.id.likedByMe)?.let {
            if (it.isVisible) {
                it.run {
                    // The liked icon is right-aligned to the avatar and placed below it, offset by
                    // half its own height. With padding 32, an avatar of 128 and a 24px icon with
                    // no margins, it lands at x = 32 + 128 - 24 = 136 and y = 32 + 128 + 12 = 172.
                    val bX = this@CondensedLayout.parent.paddingLeft + this@CondensedLayout.parent.findViewById<AvatarView>(R.id.profileImage).measuredWidth - getMeasuredWidthWithMargins(this)
                    val bY = this@CondensedLayout.parent.paddingTop + getHeightWithMargins(this@CondensedLayout.parent.findViewById<AvatarView>(R.id.profileImage)) + it.measuredHeight / 2
                    layoutView(it, bX, bY, it.measuredWidth, it.measuredHeight)
                }
            }
        }

        // Avatar width with margins, measured from the left padding, is where the names and text
        // begin.
        val avatarMargin = getWidthWithMargins(parent.findViewById<AvatarView>(R.id.profileImage))
        val timestampMargin = getWidthWithMargins(parent.findViewById<TextView>(R.id.timestamp))

        val textEndMargin = parent.paddingRight
        var textMarginTop = textAreaTop
        // The full name starts right after the avatar; its height moves the text column down only
        // when no screen name follows, because otherwise the screen name's height is the one
        // counted for the name row.
        if (showFullName) {
            parent.findViewById<TextView>(R.id.username).run {
                layoutView(this, this@CondensedLayout.parent.paddingLeft + avatarMargin, textAreaTop, this.measuredWidth,
                        this.measuredHeight)
            }
            if (!showUsername) {
                textMarginTop += getHeightWithMargins(parent.findViewById<TextView>(R.id.username))
            }
        }

        if (showUsername) {
            parent.findViewById<TextView>(R.id.userScreenName).run {
                // The screen name follows the username, using the username's width with margins,
                // and sits userScreenNameDelta lower than the name row; its own height is what
                // moves the text column down.
                layoutView(this, this@CondensedLayout.parent.paddingLeft + avatarMargin + getWidthWithMargins(this@CondensedLayout.parent.findViewById<TextView>(R.id.username)),
                        textAreaTop + userScreenNameDelta, this.measuredWidth,
                        this.measuredHeight)

                textMarginTop += getHeightWithMargins(this)
            }

        }

        // True when any of the three media views is visible; this picks which width formula
        // textAreaEnd uses.
        val containsMedia =
                (parent.findViewById<ImageLayout>(R.id.images).isVisible
                        || parent.findViewById<VideoLayout>(R.id.video).isVisible
                        || parent.findViewById<AutoplayLayout>(R.id.autoplay).isVisible)

        // text area starts at avatar image, ends before media or before padding end
        val textAreaStart = parent.paddingLeft + avatarMargin
        // textAreaEnd is passed to layoutView as a width, not a right edge. With right = 1080,
        // paddingLeft = paddingRight = 32, an avatar of 128 and images of 200, textAreaStart is
        // 160 and the width is 1080 - 160 - 32 - 200 = 688. The width of whichever media view is
        // visible is subtracted; onFinishInflate gives all three the same size.
        val textAreaEnd = if (containsMedia) right - left - textAreaStart - parent.paddingRight - getMeasuredWidthWithMargins(listOf<View>(parent.findViewById<ImageLayout>(R.id.images), parent.findViewById<VideoLayout>(R.id.video), parent.findViewById<AutoplayLayout>(R.id.autoplay)).first { it.isVisible }) else {
            // Without media, the text runs from textAreaStart to the right padding.
            right - left - textAreaStart - parent.paddingRight
        }

        // media column starts below the names, its bottom is tracked separately from the text
        textAreaTop = textMarginTop

        // Media views are right-aligned at paddingEnd and stacked from the bottom of the name row.
        // The images set textAreaTop, while video and autoplay add to it; that works because
        // textAreaTop was reset to textMarginTop just before.
        if (parent.findViewById<ImageLayout>(R.id.images).isVisible) {
            parent.findViewById<ImageLayout>(R.id.images).run {
                layoutView(this, right - left - this@CondensedLayout.parent.paddingEnd - getMeasuredWidthWithMargins(this),
                        textMarginTop, this.measuredWidth, this.measuredHeight)
                textAreaTop = getHeightWithMargins(this) + textMarginTop
            }

        }

        parent.findViewById<VideoLayout>(R.id.video).run {
            if (this.isVisible) {
                layoutView(this, right - left - this@CondensedLayout.parent.paddingEnd - getMeasuredWidthWithMargins(this),
                        textMarginTop, this.measuredWidth, this.measuredHeight)

                textAreaTop += getHeightWithMargins(this)
            }

        }

        parent.findViewById<AutoplayLayout>(R.id.autoplay).run {
            if (this.isVisible) {
                layoutView(this, right - left - this@CondensedLayout.parent.paddingEnd - getMeasuredWidthWithMargins(this),
                        textMarginTop, this.measuredWidth, this.measuredHeight)

                textAreaTop += getHeightWithMargins(this)
            }

        }

        // inReplyTo might not exist in the view
        parent.findViewById<LinearLayout>(R.id.inReplyTo)?.let {
            if (it.isVisible) {
                it.run {
                    // inReplyTo keeps its measured width instead of textAreaEnd and moves the text
                    // column down by its height with margins.
                    layoutView(this, textAreaStart, textMarginTop, this.measuredWidth, this.measuredHeight)
                }
                textMarginTop += getHeightWithMargins(parent.findViewById<LinearLayout>(R.id.inReplyTo))
            }
        }

        // Text, quoted tweet, web preview and retweeted-by stack in that order, each with
        // textAreaEnd as its width. Each adds to textMarginTop only when visible, so a hidden
        // entry leaves no gap.
        parent.findViewById<ClickableTextView>(R.id.text).run {
            if (this.isVisible) {
                layoutView(this, textAreaStart, textMarginTop,
                        textAreaEnd, this.measuredHeight)
                textMarginTop += getHeightWithMargins(this)
            }
        }

        parent.findViewById<View>(R.id.quotedTweet).run {
            if (this.isVisible) {
                layoutView(this, textAreaStart, textMarginTop,
                        textAreaEnd, this.measuredHeight)
                textMarginTop += getHeightWithMargins(this)
            }

        }

        parent.findViewById<View>(R.id.webPreview)?.let {
            if (it.isVisible) {
                it.run {
                    layoutView(this, textAreaStart, textMarginTop,
                            textAreaEnd, this.measuredHeight)
                    textMarginTop += getHeightWithMargins(this)
                }
            }
        }

        parent.findViewById<View>(R.id.retweetedBy).run {
            if (this.isVisible) {
                layoutView(this, textAreaStart, textMarginTop,
                        textAreaEnd, this.measuredHeight)
                textMarginTop += getHeightWithMargins(this)
            }

        }


        // Needed to make the media and the text stop at the same line
        if (textMarginTop > textAreaTop) textAreaTop = textMarginTop

        // A missing tweetAction view counts as hidden through the fallback to false.
        val actionVisible = parent.findViewById<LinearLayout>(R.id.tweetAction)?.isVisible
                ?: false

        if (actionVisible) {

            // The action width is the parent width inside both paddings, not textAreaEnd, so the
            // media column does not narrow the action bar.
            val actionWidth = right - left - parent.paddingRight - parent.paddingLeft

            parent.findViewById<LinearLayout>(R.id.tweetAction).run {
                layoutView(this, textAreaStart, textAreaTop, actionWidth, this.measuredHeight)
                textAreaTop += getHeightWithMargins(this)
            }
        }

        // bottom padding is only laid out when the actions are hidden
        parent.findViewById<View>(R.id.bottomPadding)?.let {
            // The bottom filler, when present, takes textAreaEnd as its width and starts at the
            // bottom of the taller column.
            if (!actionVisible) {
                it.run {
                    layoutView(this, textAreaStart, textAreaTop, textAreaEnd, this.measuredHeight)
                    textAreaTop += getHeightWithMargins(this)
                }
            }
        }
    }

    /**
     * Sets the parent's width straight from the spec and its height from the tallest of the
     * avatar, media and text columns, plus the action bar or the bottom filler, plus vertical
     * padding. Space already taken is passed as the used-width and used-height arguments of
     * doMeasureChildWithMargins.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)

        var textAreaTop = 0

        var textAreaLeft = 0
        // The avatar is measured with nothing used; its width with margins starts textAreaLeft,
        // and its height starts textAreaTop, which tracks the height of the avatar column.
        parent.doMeasureChildWithMargins(parent.findViewById<AvatarView>(R.id.profileImage),
                widthMeasureSpec, 0, heightMeasureSpec, 0)

        parent.findViewById<AvatarView>(R.id.profileImage).run {
            textAreaLeft += getMeasuredWidthWithMargins(this)
            textAreaTop = getMeasuredHeightWithMargins(this)
        }

        if (parent.findViewById<ImageView>(R.id.verifiedBadge).isVisible) {

            parent.doMeasureChildWithMargins(parent.findViewById<ImageView>(R.id.verifiedBadge),
                    widthMeasureSpec, textAreaLeft, heightMeasureSpec, 0)
        }

        // The timestamp is measured against the space after the avatar and then counted as used,
        // so the names measured next are offered only what is left beside it.
        parent.doMeasureChildWithMargins(parent.findViewById<TextView>(R.id.timestamp),
                widthMeasureSpec, textAreaLeft, heightMeasureSpec, 0)

        textAreaLeft += getMeasuredWidthWithMargins(parent.findViewById<TextView>(R.id.timestamp))

        var usernameHeight = 0


        if (showFullName) {
            parent.doMeasureChildWithMargins(parent.findViewById<TextView>(R.id.username),
                    widthMeasureSpec, textAreaLeft, heightMeasureSpec, 0)

            parent.findViewById<TextView>(R.id.username).run {
                usernameHeight = getMeasuredHeightWithMargins(this)
                textAreaLeft += getMeasuredWidthWithMargins(this)
            }

        }
        // The screen name is measured after the full name; its size is counted only when the full
        // name is hidden, so usernameHeight holds the full name's height whenever both are shown.
        if (showUsername) {
            parent.doMeasureChildWithMargins(parent.findViewById<TextView>(R.id.userScreenName),
                    widthMeasureSpec, textAreaLeft, heightMeasureSpec, usernameHeight)


            if (!showFullName) {
                parent.findViewById<TextView>(R.id.userScreenName).run {
                    usernameHeight += getMeasuredHeightWithMargins(this)
                    textAreaLeft += getMeasuredWidthWithMargins(this)
                }
            }


        }

        parent.findViewById<ImageView>(R.id.likedByMe)?.let {
            if (it.isVisible) {
                parent.doMeasureChildWithMargins(it, widthMeasureSpec,
                        textAreaLeft, heightMeasureSpec, usernameHeight)
                // The liked icon adds to the height of the avatar column, just as onLayout places
                // it below the avatar.
                textAreaTop += getMeasuredHeightWithMargins(it)
            }
        }

        // Takes back the timestamp and then the name width, which leaves textAreaSpan as the
        // avatar width. For an avatar of 128, a timestamp of 90 and a username of 200: 128 + 90 +
        // 200 - 90 - 200 = 128.
        textAreaLeft -= getMeasuredWidthWithMargins(parent.findViewById<TextView>(R.id.timestamp))

        var textAreaSpan = if (showFullName) {
            textAreaLeft - getMeasuredWidthWithMargins(parent.findViewById<TextView>(R.id.username))
        } else {
            textAreaLeft - getMeasuredWidthWithMargins(parent.findViewById<TextView>(R.id.userScreenName))
        }

        // height of the media column, stacked below the names
        var mediaBottom = usernameHeight

        // Each visible media view is measured with textAreaSpan as its used width and then adds
        // its own width to it, so the text column below is offered only what remains after the
        // avatar and the media. The image height builds on usernameHeight, and video and autoplay
        // stack onto mediaBottom.
        if (parent.findViewById<ImageLayout>(R.id.images).isVisible) {

            parent.doMeasureChildWithMargins(parent.findViewById<ImageLayout>(R.id.images),
                    widthMeasureSpec, textAreaSpan, heightMeasureSpec, usernameHeight)

            parent.findViewById<ImageLayout>(R.id.images).run {
                textAreaSpan += getMeasuredWidthWithMargins(this)
                mediaBottom = usernameHeight + getMeasuredHeightWithMargins(this)
            }

        }


        if (parent.findViewById<VideoLayout>(R.id.video).isVisible) {

            parent.doMeasureChildWithMargins(parent.findViewById<VideoLayout>(R.id.video),
                    widthMeasureSpec, textAreaSpan, heightMeasureSpec, mediaBottom)

            parent.findViewById<VideoLayout>(R.id.video).run {
                mediaBottom += getMeasuredHeightWithMargins(this)
                textAreaSpan += getMeasuredWidthWithMargins(this)
            }

        }

        if (parent.findViewById<AutoplayLayout>(R.id.autoplay).isVisible) {

            parent.doMeasureChildWithMargins(parent.findViewById<AutoplayLayout>(R.id.autoplay),
                    widthMeasureSpec, textAreaSpan, heightMeasureSpec, mediaBottom)

            parent.findViewById<AutoplayLayout>(R.id.autoplay).run {
                mediaBottom += getMeasuredHeightWithMargins(this)
                textAreaSpan += getMeasuredWidthWithMargins(this)
            }

        }

        // The text column height starts at the name row and collects inReplyTo, text, quoted
        // tweet, retweeted-by and web preview; each is measured with its used height fixed at
        // usernameHeight, not the running total.
        var textBodyArea = usernameHeight

        // inReplyTo might not exist in the view
        parent.findViewById<LinearLayout>(R.id.inReplyTo)?.let {
            if (it.isVisible) {

                parent.doMeasureChildWithMargins(parent.findViewById<LinearLayout>(R.id.inReplyTo),
                        widthMeasureSpec, textAreaSpan, heightMeasureSpec, usernameHeight)
                textBodyArea = usernameHeight + getMeasuredHeightWithMargins(parent.findViewById<LinearLayout>(R.id.inReplyTo))
            }
        }


        parent.findViewById<ClickableTextView>(R.id.text).run {
            if (this.isVisible) {
                this@CondensedLayout.parent.doMeasureChildWithMargins(this, widthMeasureSpec, textAreaSpan,
                        heightMeasureSpec, usernameHeight)
                textBodyArea += getMeasuredHeightWithMargins(this)
            }

        }

        parent.findViewById<View>(R.id.quotedTweet).run {
            if (this.isVisible) {
                this@CondensedLayout.parent.doMeasureChildWithMargins(this, widthMeasureSpec, textAreaSpan,
                        heightMeasureSpec, usernameHeight)
                textBodyArea += getMeasuredHeightWithMargins(this)
            }
        }

        parent.findViewById<View>(R.id.retweetedBy).run {
            if (this.isVisible) {
                this@CondensedLayout.parent.doMeasureChildWithMargins(this, widthMeasureSpec, textAreaSpan,
                        heightMeasureSpec, usernameHeight)
                textBodyArea += getMeasuredHeightWithMargins(this)
            }
        }

        parent.findViewById<View>(R.id.webPreview)?.let {

            if (it.isVisible) {
                parent.doMeasureChildWithMargins(it, widthMeasureSpec, textAreaSpan,
                        heightMeasureSpec, usernameHeight)
                textBodyArea += getMeasuredHeightWithMargins(it)
            }
        }

        // The content height is the largest of the three columns. An avatar column of 152, media
        // of 40 + 200 = 240 and text of 40 + 180 = 220 give 240.
        val mediaHeight = if (textBodyArea > mediaBottom) textBodyArea else mediaBottom
        val textHeight = if (textAreaTop >= mediaHeight) textAreaTop else mediaHeight

        var totalHeight = textHeight

        val actionVisible = parent.findViewById<LinearLayout>(R.id.tweetAction)?.isVisible
                ?: false

        if (actionVisible) {

            // The action bar counts only the avatar width as used, so it may run under the media
            // column; at most one of the action bar or the bottom filler adds to the height.
            parent.doMeasureChildWithMargins(parent.findViewById<LinearLayout>(R.id.tweetAction),
                    widthMeasureSpec, getMeasuredWidthWithMargins(parent.findViewById<AvatarView>(R.id.profileImage)),
                    heightMeasureSpec, totalHeight)
            totalHeight += getMeasuredHeightWithMargins(parent.findViewById<LinearLayout>(R.id.tweetAction))
        }


        parent.findViewById<View>(R.id.bottomPadding)?.let {
            if (!actionVisible) {
                parent.doMeasureChildWithMargins(it, widthMeasureSpec, textAreaSpan,
                        heightMeasureSpec, totalHeight)
                totalHeight += getMeasuredHeightWithMargins(parent.findViewById<View>(R.id.bottomPadding))
            }
        }

        // Every height above was counted from zero, so the vertical padding is added once here
        // before doSetMeasuredDimension stores the width taken from the spec.
        totalHeight += parent.paddingTop + parent.paddingBottom
        parent.doSetMeasuredDimension(widthSize, totalHeight)
    }
}
