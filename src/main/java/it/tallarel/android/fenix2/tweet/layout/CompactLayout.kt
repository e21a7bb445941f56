/*
 * Lays out a compact tweet row: a small square media box (images, video or autoplay) sits at the
 * right, and the reply header, text, quoted tweet, web preview and retweet line stack in a text
 * column to its left. The action bar or bottom padding spans the full width underneath both
 * columns. onFinishInflate fixes the media views to one square size, so onMeasure can measure each
 * visible child against the space left and sum the taller column plus padding. onLayout then
 * places children from those measured sizes, so it relies on a measure pass having run first.
 * Every child is looked up through findViewById on the parent TweetView on each call.
 */
package it.tallarel.android.fenix2.tweet.layout

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.tweet.AutoplayLayout
import it.tallarel.android.fenix2.tweet.ImageLayout
import it.tallarel.android.fenix2.tweet.TweetView
import it.tallarel.android.fenix2.tweet.VideoLayout
import it.tallarel.android.fenix2.util.getHeightWithMargins
import it.tallarel.android.fenix2.util.getMeasuredHeightWithMargins
import it.tallarel.android.fenix2.util.getMeasuredWidthWithMargins
import it.tallarel.android.fenix2.util.isVisible
import it.tallarel.android.fenix2.util.layoutView
import it.tallarel.android.fenix2.widget.ClickableTextView
import it.tallarel.android.utils.extension.dpToPixel

/**
 * Holds no state beyond the parent handed to TweetLayout; it positions the parent's children and
 * reports size through the parent's doMeasureChildWithMargins and doSetMeasuredDimension.
 */
class CompactLayout(parent: TweetView) : TweetLayout(parent) {

    /**
     * Rewrites the layout params of the three media views to a square of the compact image height,
     * with the normal spacing as start margin, so later measuring yields a fixed-size thumbnail.
     */
    override fun onFinishInflate() {
        // toInt truncates the dimension to whole pixels, so a value of 79.5 becomes 79.
        val compactImageSize = parent.resources.getDimension(R.dimen.tweet_row_compact_images_height).toInt()
        val spacing = parent.resources.getDimension(R.dimen.spacing_normal).toInt()

        // Sets the image grid's compact flag before its size is fixed below.
        parent.findViewById<ImageLayout>(R.id.images).setCompactLayout(true)
        parent.findViewById<ImageLayout>(R.id.images).run {
            (layoutParams as ViewGroup.MarginLayoutParams).run {
                height = compactImageSize
                width = compactImageSize
                marginStart = spacing
            }
        }

        parent.findViewById<VideoLayout>(R.id.video).run {
            (layoutParams as ViewGroup.MarginLayoutParams).run {
                height = compactImageSize
                width = compactImageSize
                marginStart = spacing
            }
        }

        parent.findViewById<AutoplayLayout>(R.id.autoplay).run {
            (layoutParams as ViewGroup.MarginLayoutParams).run {
                height = compactImageSize
                width = compactImageSize
                marginStart = spacing
            }
        }

        // The web preview and its inner image may be absent from this row's layout, so both
        // lookups are null-safe and the block is skipped when either is missing.
        parent.findViewById<View>(R.id.webPreview)?.findViewById<View>(R.id.image)?.apply {
            // The qualifier is needed because inside apply a bare parent would resolve to the
            // image view's own ViewParent; 50 dp and 60 dp are converted to pixels for the screen
            // density.
            minimumHeight = this@CompactLayout.parent.context.dpToPixel(50).toInt()
            layoutParams?.apply {
                width = this@CompactLayout.parent.context.dpToPixel(60).toInt()
            }
        }
    }

    /**
     * Positions are built from right - left, so they are relative to the row itself; both columns
     * start at the byline's bottom.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // my is the running top of the text column, taken from the first value of the byline
        // helper's pair; the second value is ignored.
        var (my, _) = layoutByline(left, top, right, bottom)
        // height of the media column on the right; the text column keeps growing in my
        var otherViewsMeasuredHeight = my

        // Any one of the three media views being visible switches the text column to the narrower
        // width.
        val mediaViewsVisible = parent.findViewById<ImageLayout>(R.id.images).isVisible()
                || parent.findViewById<VideoLayout>(R.id.video).isVisible()
                || parent.findViewById<AutoplayLayout>(R.id.autoplay).isVisible()
        val leftMargin: Int
        val width: Int
        // When media is shown, text width comes from the visible media view's measured width with
        // margins. For example, with a row 400 wide, 16 padding on each side and 80 for the image,
        // width is 368 and textWidth is 288. Without media, only the left padding is removed.
        if (mediaViewsVisible) {
            width = right - left - parent.paddingRight - parent.paddingLeft
            leftMargin = when {
                // If more than one media view is visible, the first in this order decides the
                // margin.
                parent.findViewById<ImageLayout>(R.id.images).isVisible() -> parent.findViewById<ImageLayout>(R.id.images).getMeasuredWidthWithMargins()
                parent.findViewById<VideoLayout>(R.id.video).isVisible() -> parent.findViewById<VideoLayout>(R.id.video).getMeasuredWidthWithMargins()
                else -> parent.findViewById<AutoplayLayout>(R.id.autoplay).getMeasuredWidthWithMargins()
            }
        } else {
            width = right - left - parent.paddingRight
            leftMargin = parent.paddingLeft
        }
        val textWidth = width - leftMargin

        if (parent.findViewById<ImageLayout>(R.id.images).isVisible()) {
            // Right-aligns the image grid: its left edge is the row width minus end padding minus
            // its width with margins, so a 400 row with 16 end padding and an 80 wide grid starts
            // at 304.
            val cl = right - left - parent.paddingEnd - parent.findViewById<ImageLayout>(R.id.images).getMeasuredWidthWithMargins()
            // Shares the top of the text column, which at this point is still the byline bottom.
            val ct = my
            val cw = parent.findViewById<ImageLayout>(R.id.images).measuredWidth
            val ch = parent.findViewById<ImageLayout>(R.id.images).measuredHeight
            parent.findViewById<ImageLayout>(R.id.images).layoutView(cl, ct, cw, ch)
            // Adds to the media column height rather than to my, so the text column is not pushed
            // down.
            otherViewsMeasuredHeight += parent.findViewById<ImageLayout>(R.id.images).getHeightWithMargins()
        }

        // Video repeats the same right-aligned placement at the same top as the image grid.
        if (parent.findViewById<VideoLayout>(R.id.video).isVisible()) {
            val cl = right - left - parent.paddingEnd - parent.findViewById<VideoLayout>(R.id.video).getMeasuredWidthWithMargins()
            val ct = my
            val cw = parent.findViewById<VideoLayout>(R.id.video).measuredWidth
            val ch = parent.findViewById<VideoLayout>(R.id.video).measuredHeight
            parent.findViewById<VideoLayout>(R.id.video).layoutView(cl, ct, cw, ch)
            otherViewsMeasuredHeight += parent.findViewById<VideoLayout>(R.id.video).getHeightWithMargins()
        }

        // Autoplay follows the same right-aligned placement as the other media views.
        if (parent.findViewById<AutoplayLayout>(R.id.autoplay).isVisible()) {
            val cl = right - left - parent.paddingEnd - parent.findViewById<AutoplayLayout>(R.id.autoplay).getMeasuredWidthWithMargins()
            val ct = my
            val cw = parent.findViewById<AutoplayLayout>(R.id.autoplay).measuredWidth
            val ch = parent.findViewById<AutoplayLayout>(R.id.autoplay).measuredHeight
            parent.findViewById<AutoplayLayout>(R.id.autoplay).layoutView(cl, ct, cw, ch)
            otherViewsMeasuredHeight += parent.findViewById<AutoplayLayout>(R.id.autoplay).getHeightWithMargins()
        }

        // A missing reply header counts as hidden; when shown it keeps its own measured width
        // rather than textWidth.
        if (parent.findViewById<LinearLayout>(R.id.inReplyTo)?.isVisible() == true) {
            val cl = parent.paddingStart
            val ct = my
            val cw = parent.findViewById<LinearLayout>(R.id.inReplyTo).measuredWidth
            val ch = parent.findViewById<LinearLayout>(R.id.inReplyTo).measuredHeight
            parent.findViewById<LinearLayout>(R.id.inReplyTo).layoutView(cl, ct, cw, ch)
            my += parent.findViewById<LinearLayout>(R.id.inReplyTo).getHeightWithMargins()
        }

        // Text, quoted tweet, web preview and retweet line are given textWidth instead of their
        // measured width, so they end before the media column.
        if (parent.findViewById<ClickableTextView>(R.id.text).isVisible()) {
            val cl = parent.paddingLeft
            val ct = my
            val ch = parent.findViewById<ClickableTextView>(R.id.text).measuredHeight
            parent.findViewById<ClickableTextView>(R.id.text).layoutView(cl, ct, textWidth, ch)
            my += parent.findViewById<ClickableTextView>(R.id.text).getHeightWithMargins()
        }

        if (parent.findViewById<View>(R.id.quotedTweet).isVisible()) {
            val cl = parent.paddingLeft
            val ct = my
            val ch = parent.findViewById<View>(R.id.quotedTweet).measuredHeight
            parent.findViewById<View>(R.id.quotedTweet).layoutView(cl, ct, textWidth, ch)
            my += parent.findViewById<View>(R.id.quotedTweet).getHeightWithMargins()
        }

        // Null-checked like the reply header because the web preview may be absent from the
        // layout.
        if (parent.findViewById<View>(R.id.webPreview)?.isVisible() == true) {
            val cl = parent.paddingLeft
            val ct = my
            val ch = parent.findViewById<View>(R.id.webPreview).measuredHeight
            parent.findViewById<View>(R.id.webPreview).layoutView(cl, ct, textWidth, ch)
            my += parent.findViewById<View>(R.id.webPreview).getHeightWithMargins()
        }

        // The retweet line is the last entry of the text column and also takes textWidth.
        if (parent.findViewById<View>(R.id.retweetedBy).isVisible()) {
            val cl = parent.paddingLeft
            val ct = my
            val ch = parent.findViewById<View>(R.id.retweetedBy).measuredHeight
            parent.findViewById<View>(R.id.retweetedBy).layoutView(cl, ct, textWidth, ch)
            my += parent.findViewById<View>(R.id.retweetedBy).getHeightWithMargins()
        }

        // The action bar starts below whichever column is taller; if the text column ends at 140
        // and the media column at 170, the bar starts at 170.
        if (otherViewsMeasuredHeight > my) {
            my = otherViewsMeasuredHeight
        }

        // Full inner width, since the action bar and bottom padding span both columns.
        val actionWidth = right - left - parent.paddingRight - parent.paddingLeft

        // A missing action bar is treated as hidden, which hands its slot to bottomPadding.
        val tweetActionVisible = parent.findViewById<LinearLayout>(R.id.tweetAction)?.isVisible() ?: false
        if (tweetActionVisible) {
            val cl = parent.paddingLeft
            parent.findViewById<LinearLayout>(R.id.tweetAction).layoutView(cl, my, actionWidth, parent.findViewById<LinearLayout>(R.id.tweetAction).measuredHeight)
            my += parent.findViewById<LinearLayout>(R.id.tweetAction).getHeightWithMargins()
        }
        // At most one of action bar or bottom padding is placed: bottom padding only when that
        // view exists and the action bar is hidden or absent.
        if (parent.findViewById<View>(R.id.bottomPadding) != null && !tweetActionVisible) {
            val cl = parent.paddingStart
            parent.findViewById<View>(R.id.bottomPadding).layoutView(cl, my, actionWidth, parent.findViewById<View>(R.id.bottomPadding).measuredHeight)
            my += parent.findViewById<View>(R.id.bottomPadding).getHeightWithMargins()
        }
    }

    /**
     * Height is the byline plus the taller of the media and text columns, plus the action bar or
     * bottom padding, plus vertical padding.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)

        // Only the byline height is used; its width result is dropped.
        val (_, bylineHeight) = measureByline(widthMeasureSpec, heightMeasureSpec)

        // Accumulates media widths with margins and is passed to every text-column child,
        // narrowing them by the thumbnail width.
        var totalMaxWidth = 0
        // Tracks the media column height, while rightColumnHeight below tracks the text column;
        // both start at the byline height.
        var totalMaxHeight = bylineHeight

        val tweetActionVisible = parent.findViewById<LinearLayout>(R.id.tweetAction)?.isVisible() ?: false

        if (parent.findViewById<ImageLayout>(R.id.images).isVisible()) {
            // The image grid is the first media view, so nothing has taken width yet and 0 is
            // passed.
            parent.doMeasureChildWithMargins(parent.findViewById<ImageLayout>(R.id.images),
                    widthMeasureSpec,
                    0,
                    heightMeasureSpec,
                    totalMaxHeight)

            // If several media views are visible, their heights and widths are summed here.
            totalMaxHeight += parent.findViewById<ImageLayout>(R.id.images).getMeasuredHeightWithMargins()
            totalMaxWidth += parent.findViewById<ImageLayout>(R.id.images).getMeasuredWidthWithMargins()
        }

        if (parent.findViewById<VideoLayout>(R.id.video).isVisible()) {
            parent.doMeasureChildWithMargins(parent.findViewById<VideoLayout>(R.id.video),
                    widthMeasureSpec,
                    totalMaxWidth,
                    heightMeasureSpec,
                    totalMaxHeight)

            totalMaxHeight += parent.findViewById<VideoLayout>(R.id.video).getMeasuredHeightWithMargins()
            totalMaxWidth += parent.findViewById<VideoLayout>(R.id.video).getMeasuredWidthWithMargins()
        }

        if (parent.findViewById<AutoplayLayout>(R.id.autoplay).isVisible()) {
            parent.doMeasureChildWithMargins(parent.findViewById<AutoplayLayout>(R.id.autoplay),
                    widthMeasureSpec,
                    totalMaxWidth,
                    heightMeasureSpec,
                    totalMaxHeight)

            totalMaxHeight += parent.findViewById<AutoplayLayout>(R.id.autoplay).getMeasuredHeightWithMargins()
            totalMaxWidth += parent.findViewById<AutoplayLayout>(R.id.autoplay).getMeasuredWidthWithMargins()
        }

        // Holds the running height of the text stack, starting at the byline.
        var rightColumnHeight = bylineHeight

        if (parent.findViewById<LinearLayout>(R.id.inReplyTo)?.isVisible() == true) {
            parent.doMeasureChildWithMargins(parent.findViewById<LinearLayout>(R.id.inReplyTo),
                    widthMeasureSpec,
                    totalMaxWidth,
                    heightMeasureSpec,
                    rightColumnHeight)

            rightColumnHeight += parent.findViewById<LinearLayout>(R.id.inReplyTo).getMeasuredHeightWithMargins()
        }

        if (parent.findViewById<ClickableTextView>(R.id.text).isVisible()) {
            parent.doMeasureChildWithMargins(parent.findViewById<ClickableTextView>(R.id.text),
                    widthMeasureSpec,
                    totalMaxWidth,
                    heightMeasureSpec,
                    rightColumnHeight)

            rightColumnHeight += parent.findViewById<ClickableTextView>(R.id.text).getMeasuredHeightWithMargins()
        }

        if (parent.findViewById<View>(R.id.quotedTweet).isVisible()) {
            parent.doMeasureChildWithMargins(parent.findViewById(R.id.quotedTweet),
                    widthMeasureSpec,
                    totalMaxWidth,
                    heightMeasureSpec,
                    rightColumnHeight)

            rightColumnHeight += parent.findViewById<View>(R.id.quotedTweet).getMeasuredHeightWithMargins()
        }

        if (parent.findViewById<View>(R.id.retweetedBy).isVisible()) {
            parent.doMeasureChildWithMargins(parent.findViewById<View>(R.id.retweetedBy),
                    widthMeasureSpec,
                    totalMaxWidth,
                    heightMeasureSpec,
                    rightColumnHeight)

            rightColumnHeight += parent.findViewById<View>(R.id.retweetedBy).getMeasuredHeightWithMargins()
        }

        // Null-checked because the web preview may be absent from the layout.
        if (parent.findViewById<View>(R.id.webPreview) != null && parent.findViewById<View>(R.id.webPreview).isVisible()) {
            parent.doMeasureChildWithMargins(parent.findViewById<View>(R.id.webPreview),
                    widthMeasureSpec,
                    totalMaxWidth,
                    heightMeasureSpec,
                    rightColumnHeight)

            rightColumnHeight += parent.findViewById<View>(R.id.webPreview).getMeasuredHeightWithMargins()
        }

        // Keeps the taller column, so a media column of 170 against a text column of 140 gives
        // 170.
        totalMaxHeight = if (rightColumnHeight > totalMaxHeight) rightColumnHeight else totalMaxHeight

        if (parent.findViewById<LinearLayout>(R.id.tweetAction) != null && tweetActionVisible) {
            // Full-width children pass 0 as width taken and are measured below the taller column.
            parent.doMeasureChildWithMargins(parent.findViewById<LinearLayout>(R.id.tweetAction),
                    widthMeasureSpec,
                    0,
                    heightMeasureSpec,
                    totalMaxHeight)

            totalMaxHeight += parent.findViewById<LinearLayout>(R.id.tweetAction).getMeasuredHeightWithMargins()
        }

        // Mirrors onLayout: bottom padding is measured only when the action bar is hidden or
        // absent.
        if (parent.findViewById<View>(R.id.bottomPadding) != null && tweetActionVisible == false) {
            parent.doMeasureChildWithMargins(parent.findViewById<View>(R.id.bottomPadding),
                    widthMeasureSpec,
                    0,
                    heightMeasureSpec,
                    totalMaxHeight)

            totalMaxHeight += parent.findViewById<View>(R.id.bottomPadding).getMeasuredHeightWithMargins()
        }

        // Vertical padding is added once, after all children.
        totalMaxHeight += parent.paddingTop + parent.paddingBottom
        // The row reports the spec's size as its width whatever the spec mode, so an AT_MOST or
        // UNSPECIFIED spec still yields that size value.
        parent.doSetMeasuredDimension(widthSize, totalMaxHeight)
    }

    /**
     * Returns true for every compact row, whatever children are visible.
     */
    override fun hasWideContent(): Boolean {
        return true
    }
}
