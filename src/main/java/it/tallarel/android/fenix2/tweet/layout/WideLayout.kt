/*
 * Lays out one tweet row in a wide arrangement: images, video and autoplay span the full row
 * width, and the other sections are inset by the parent's horizontal padding. Both passes start
 * below the byline and stack the same optional sections vertically, skipping any that are not
 * visible. onMeasure must run before onLayout, because layout places each child at its
 * measuredHeight. Each pass advances a running height or y cursor by each child's height plus its
 * margins. A bottom padding view closes the row only when no images, video, autoplay or action bar
 * are shown.
 */
package it.tallarel.android.fenix2.tweet.layout

import android.view.View
import android.widget.LinearLayout
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.tweet.AutoplayLayout
import it.tallarel.android.fenix2.tweet.ImageLayout
import it.tallarel.android.fenix2.tweet.TweetView
import it.tallarel.android.fenix2.tweet.VideoLayout
import it.tallarel.android.fenix2.util.getHeightWithMargins
import it.tallarel.android.fenix2.util.getMeasuredHeightWithMargins
import it.tallarel.android.fenix2.util.isNotVisible
import it.tallarel.android.fenix2.util.isVisible
import it.tallarel.android.fenix2.util.layoutView
import it.tallarel.android.fenix2.widget.ClickableTextView

class WideLayout(parent: TweetView) : TweetLayout(parent) {

    override fun hasWideContent() = true

    /**
     * Runs once after inflation. It fixes the image strip to the wide-row height from resources,
     * so measuring it later yields that height.
     */
    override fun onFinishInflate() {
        val imageLayout = parent.findViewById<ImageLayout>(R.id.images)
        imageLayout.layoutParams.height = parent.resources.getDimension(R.dimen.tweet_row_wide_images_height).toInt()
        parent.findViewById<ImageLayout>(R.id.images).setCompactLayout(false)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // layoutByline returns the y below the byline and the byline's left edge. y is a var
        // because each placed section pushes it down, and byline_left is reused only for the
        // bottom padding.
        var (y, byline_left) = layoutByline(l, t, r, b)
        val w = r - l
        // Width left for inset sections, for example w = 1080 with 32 padding on each side gives
        // 1016.
        val content_width = w - parent.paddingRight - parent.paddingLeft

        val inReplyTo = parent.findViewById<LinearLayout>(R.id.inReplyTo)
        // This lookup uses a safe call, so a row inflated without this view is skipped. The text,
        // quotedTweet and retweetedBy lookups are dereferenced directly.
        if(inReplyTo?.isVisible() == true) {
            // Unlike the other inset sections, this one keeps its own measured width instead of
            // stretching to content_width.
            inReplyTo.layoutView(parent.paddingLeft, y, inReplyTo.measuredWidth, inReplyTo.measuredHeight)
            y += (inReplyTo.getHeightWithMargins())
        }

        val text = parent.findViewById<ClickableTextView>(R.id.text)
        if(text.isVisible()) {
            text.layoutView(parent.paddingLeft, y, content_width, text.measuredHeight)
            y += text.getHeightWithMargins()
        }

        val quotedTweet = parent.findViewById<View>(R.id.quotedTweet)
        if(quotedTweet.isVisible()) {
            quotedTweet.layoutView(parent.paddingLeft, y, content_width, quotedTweet.measuredHeight)
            y += quotedTweet.getHeightWithMargins()
        }

        val webPreview = parent.findViewById<View>(R.id.webPreview)
        if(webPreview?.isVisible() == true) {
            webPreview.layoutView(parent.paddingLeft, y, content_width, webPreview.measuredHeight)
            y += webPreview.getHeightWithMargins()
        }

        val retweetedBy = parent.findViewById<View>(R.id.retweetedBy)
        if(retweetedBy.isVisible()) {
            retweetedBy.layoutView(parent.paddingLeft, y, content_width, retweetedBy.measuredHeight)
            y += retweetedBy.getHeightWithMargins()
        }

        val images = parent.findViewById<ImageLayout>(R.id.images)
        if(images.isVisible()) {
            // Placed at x = 0 with the full width w, ignoring the parent's padding, so media runs
            // edge to edge.
            images.layoutView(0, y, w, images.measuredHeight)
            y += images.getHeightWithMargins()
        }

        val video = parent.findViewById<VideoLayout>(R.id.video)
        if(video.isVisible()) {
            video.layoutView(0, y, w, video.measuredHeight)
            y += video.getHeightWithMargins()
        }

        val autoplay = parent.findViewById<AutoplayLayout>(R.id.autoplay)
        if(autoplay.isVisible()) {
            autoplay.layoutView(0, y, w, autoplay.measuredHeight)
            y += autoplay.getHeightWithMargins()
        }

        // Computed once and reused in the bottom padding condition, so both checks see the same
        // visibility.
        val tweet_action_visible = parent.findViewById<LinearLayout>(R.id.tweetAction)?.isVisible() ?: false
        if(tweet_action_visible) {
            val tweetAction = parent.findViewById<LinearLayout>(R.id.tweetAction)
            tweetAction.layoutView(parent.paddingLeft, y, content_width, tweetAction.measuredHeight)
            y += tweetAction.getHeightWithMargins()
        }

        // Bottom padding only closes rows without media or actions
        val bottomPadding = parent.findViewById<View>(R.id.bottomPadding)
        if(bottomPadding != null && parent.findViewById<ImageLayout>(R.id.images).isNotVisible() &&
                parent.findViewById<VideoLayout>(R.id.video).isNotVisible() &&
                parent.findViewById<AutoplayLayout>(R.id.autoplay).isNotVisible() &&
                !tweet_action_visible) {
            // Starts at byline_left rather than paddingLeft, so it lines up with the byline's left
            // edge.
            bottomPadding.layoutView(byline_left, y, content_width, bottomPadding.measuredHeight)
            y += bottomPadding.getHeightWithMargins()
        }
    }

    override fun onMeasure(w: Int, h_m: Int) {
        val width = View.MeasureSpec.getSize(w)

        // measureByline returns a pair. Only its second value is kept as the starting height.
        var (h, byline_h) = measureByline(w, h_m)
        h = byline_h

        val inReplyTo = parent.findViewById<LinearLayout>(R.id.inReplyTo)
        if(inReplyTo?.isVisible() == true) {
            // widthUsed is 0 and heightUsed is the height stacked so far, so each child is
            // measured against the space still left under the earlier sections.
            parent.doMeasureChildWithMargins(inReplyTo, w, 0, h_m, h)
            h += inReplyTo.getMeasuredHeightWithMargins()
        }

        val text = parent.findViewById<ClickableTextView>(R.id.text)
        if(text.isVisible()) {
            parent.doMeasureChildWithMargins(text, w, 0, h_m, h)
            h += text.getMeasuredHeightWithMargins()
        }

        val quotedTweet = parent.findViewById<View>(R.id.quotedTweet)
        if(quotedTweet.isVisible()) {
            parent.doMeasureChildWithMargins(quotedTweet, w, 0, h_m, h)
            h += quotedTweet.getMeasuredHeightWithMargins()
        }

        val retweetedBy = parent.findViewById<View>(R.id.retweetedBy)
        if(retweetedBy.isVisible()) {
            parent.doMeasureChildWithMargins(retweetedBy, w, 0, h_m, h)
            h += retweetedBy.getMeasuredHeightWithMargins()
        }

        val webPreview = parent.findViewById<View>(R.id.webPreview)
        if (webPreview?.isVisible() == true) {
            parent.doMeasureChildWithMargins(webPreview, w, 0, h_m, h)
            h += webPreview.getMeasuredHeightWithMargins()
        }

        val images = parent.findViewById<ImageLayout>(R.id.images)
        if (images.isVisible()) {
            parent.doMeasureChildWithMargins(images, w, 0, h_m, h)
            h += images.getMeasuredHeightWithMargins()
        }

        val video = parent.findViewById<VideoLayout>(R.id.video)
        if(video.isVisible()) {
            parent.doMeasureChildWithMargins(video, w, 0, h_m, h, true)
            h += video.getMeasuredHeightWithMargins()
        }

        val autoplay = parent.findViewById<AutoplayLayout>(R.id.autoplay)
        if(autoplay.isVisible()) {
            parent.doMeasureChildWithMargins(autoplay, w, 0, h_m, h, true)
            h += autoplay.getMeasuredHeightWithMargins()
        }

        val tweet_action_visible = parent.findViewById<LinearLayout>(R.id.tweetAction)?.isVisible() ?: false
        if(tweet_action_visible) {
            parent.doMeasureChildWithMargins(parent.findViewById<LinearLayout>(R.id.tweetAction),w, 0, h_m, h)
            h += parent.findViewById<LinearLayout>(R.id.tweetAction).getMeasuredHeightWithMargins()
        }

        // Same condition as in onLayout. If the two drifted apart, the measured height would not
        // match the space actually laid out.
        val bottomPadding = parent.findViewById<View>(R.id.bottomPadding)
        if(bottomPadding != null && parent.findViewById<ImageLayout>(R.id.images).isNotVisible() &&
                parent.findViewById<VideoLayout>(R.id.video).isNotVisible() &&
                parent.findViewById<AutoplayLayout>(R.id.autoplay).isNotVisible() &&
                !tweet_action_visible) {
            parent.doMeasureChildWithMargins(bottomPadding, w, 0, h_m, h)
            h += bottomPadding.getMeasuredHeightWithMargins()
        }

        // Vertical padding is added once at the end. For example, a byline of 120, text of 200,
        // and padding of 16 top and bottom gives 352.
        h += parent.paddingTop + parent.paddingBottom
        // The width comes straight from the spec size whatever the children measured, so the row
        // takes the full width it is offered.
        parent.doSetMeasuredDimension(width, h)
    }
}
