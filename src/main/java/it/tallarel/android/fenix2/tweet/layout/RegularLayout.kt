/*
 * Measures and lays out a tweet's children in a single column to the right of the byline, stacking
 * each visible child under the one before it. onMeasure and onLayout walk the same children with
 * the same visibility checks: measuring adds each child's height with margins to usedHeight, and
 * layout moves y down by the same amount. The byline helpers inherited from TweetLayout supply the
 * starting offsets, and two optional reply-indicator lines are placed against the avatar rather
 * than in the stack. onFinishInflate must run before either pass so that the indicator views are
 * cached.
 */
package it.tallarel.android.fenix2.tweet.layout

import android.view.View
import android.widget.LinearLayout
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.tweet.AutoplayLayout
import it.tallarel.android.fenix2.tweet.ImageLayout
import it.tallarel.android.fenix2.tweet.TweetView
import it.tallarel.android.fenix2.tweet.VideoLayout
import it.tallarel.android.fenix2.ui.widget.AvatarView
import it.tallarel.android.fenix2.util.getHeightWithMargins
import it.tallarel.android.fenix2.util.getMeasuredHeightWithMargins
import it.tallarel.android.fenix2.util.isVisible
import it.tallarel.android.fenix2.util.layoutView
import it.tallarel.android.fenix2.widget.ClickableTextView

class RegularLayout(parent: TweetView) : TweetLayout(parent) {

    /**
     * Resource dimension converted to pixels and truncated to Int; it is the gap left between the
     * avatar and each reply-indicator line.
     */
    private val replyIndicatorPadding = parent.context.resources.getDimension(R.dimen.reply_indicator_padding).toInt()

    /**
     * Both indicators are looked up once in onFinishInflate and stay null if the inflated layout
     * lacks them, in which case measure and layout skip them.
     */
    private var inReplyIndicator: View? = null
    private var hasReplyIndicator: View? = null

    override fun hasWideContent(): Boolean = false


    override fun onFinishInflate() {
        // The image grid is switched to its non-compact arrangement for this layout.
        parent.findViewById<ImageLayout>(R.id.images).setCompactLayout(false)

        inReplyIndicator = parent.findViewById(R.id.in_reply_indicator)
        hasReplyIndicator = parent.findViewById(R.id.has_reply_indicator)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // layoutByline returns the top of the content column and its left edge; the third value is
        // unused, and y is advanced below as children are stacked.
        var (y, x, _) = layoutByline(left, top, right, bottom)

        // Line from the top of the view down to the avatar
        inReplyIndicator?.let {
            if (it.isVisible) {
                val profileImage = parent.findViewById<AvatarView>(R.id.profileImage)
                // The line runs from the view's top down to the avatar's current top minus the
                // padding, e.g. avatar top 48 and padding 8 give a 40px line starting at 0.
                val h = profileImage.top - replyIndicatorPadding
                val t = 0
                // The line's left edge sits at the avatar's horizontal midpoint, e.g. avatar left
                // 16 and width 48 give 40.
                val l = profileImage.left + (profileImage.measuredWidth / 2)
                layoutView(it, l, t, it.measuredWidth, h)
            }
        }

        // Line from below the avatar to the bottom of the view
        hasReplyIndicator?.let {
            if (it.isVisible) {
                val profileImage = parent.findViewById<AvatarView>(R.id.profileImage)
                val t = profileImage.bottom + replyIndicatorPadding
                // The line fills from just below the avatar to the parent's current height, so its
                // height comes from the avatar position, not from its measured height.
                val h = parent.height - t
                val l = profileImage.left + (profileImage.measuredWidth / 2)
                layoutView(it, l, t, it.measuredWidth, h)
            }
        }

        // Width left for the column after the byline offset and right padding, e.g. 400 wide, x 80
        // and paddingRight 16 give 304.
        val contentWidth = (right - left) - x - parent.paddingRight

        parent.findViewById<LinearLayout?>(R.id.inReplyTo)?.let {
            if (it.isVisible) {
                // Unlike the other stacked children, this one keeps its own measured width instead
                // of stretching to contentWidth.
                layoutView(it, x, y, it.measuredWidth, it.measuredHeight)
                y += it.heightWithMargins
            }
        }

        parent.findViewById<ClickableTextView>(R.id.text).let {
            if (it.isVisible) {
                layoutView(it, x, y, contentWidth, it.measuredHeight)
                y += it.heightWithMargins
            }
        }

        parent.findViewById<View>(R.id.quotedTweet).let {
            if (it.isVisible) {
                layoutView(it, x, y, contentWidth, it.measuredHeight)
                y += it.heightWithMargins
            }
        }

        parent.findViewById<View?>(R.id.webPreview)?.let {
            if (it.isVisible) {
                layoutView(it, x, y, contentWidth, it.measuredHeight)
                y += it.heightWithMargins
            }
        }

        parent.findViewById<View>(R.id.retweetedBy).let {
            if (it.isVisible) {
                layoutView(it, x, y, contentWidth, it.measuredHeight)
                y += it.heightWithMargins
            }
        }


        parent.findViewById<ImageLayout>(R.id.images).let {
            if (it.isVisible) {
                layoutView(it, x, y, contentWidth, it.measuredHeight)
                y += it.heightWithMargins
            }
        }

        parent.findViewById<VideoLayout>(R.id.video).let {
            if (it.isVisible) {
                layoutView(it, x, y, contentWidth, it.measuredHeight)
                y += it.heightWithMargins
            }
        }

        parent.findViewById<AutoplayLayout>(R.id.autoplay).let {
            if (it.isVisible) {
                layoutView(it, x, y, contentWidth, it.measuredHeight)
                y += it.heightWithMargins
            }
        }

        // The action bar may be absent, so visible is false both when it is missing and when it is
        // hidden.
        parent.findViewById<LinearLayout>(R.id.tweetAction).let {
            val visible = it != null && it.isVisible
            if (visible) {
                layoutView(it, x, y, contentWidth, it.measuredHeight)
                y += it.heightWithMargins
            }

            // Bottom padding only takes the place of a hidden action bar
            parent.findViewById<View?>(R.id.bottomPadding)?.let {
                // Padding is placed only when the action bar is not, so exactly one of the two
                // ends the column.
                if (!visible) {
                    layoutView(it, x, y, contentWidth, it.measuredHeight)
                    y += it.heightWithMargins
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width is taken from the spec as-is, whatever its mode, and becomes the measured
        // width.
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        // measureByline reports the width and height the byline already uses; usedWidth is passed
        // to every child so each is measured in the space beside the byline.
        var (usedWidth, usedHeight) = measureByline(widthMeasureSpec, heightMeasureSpec)

        parent.findViewById<LinearLayout?>(R.id.inReplyTo)?.let {
            if (it.isVisible) {
                // Passing the running usedHeight makes each child's height constraint account for
                // what is already stacked above it.
                parent.doMeasureChildWithMargins(it, widthMeasureSpec, usedWidth, heightMeasureSpec, usedHeight)
                usedHeight += it.measuredHeightWithMargins
            }
        }

        parent.findViewById<ClickableTextView>(R.id.text).let {
            if (it.isVisible) {
                parent.doMeasureChildWithMargins(it, widthMeasureSpec, usedWidth, heightMeasureSpec, usedHeight)
                usedHeight += it.measuredHeightWithMargins
            }
        }

        parent.findViewById<View>(R.id.quotedTweet).let {
            if (it.isVisible) {
                parent.doMeasureChildWithMargins(it, widthMeasureSpec, usedWidth, heightMeasureSpec, usedHeight)
                usedHeight += it.measuredHeightWithMargins
            }
        }

        parent.findViewById<View>(R.id.retweetedBy).let {
            if (it.isVisible) {
                parent.doMeasureChildWithMargins(it, widthMeasureSpec, usedWidth, heightMeasureSpec, usedHeight)
                usedHeight += it.measuredHeightWithMargins
            }
        }

        parent.findViewById<View?>(R.id.webPreview)?.let {
            if (it.isVisible) {
                parent.doMeasureChildWithMargins(it, widthMeasureSpec, usedWidth, heightMeasureSpec, usedHeight)
                usedHeight += it.measuredHeightWithMargins
            }
        }

        parent.findViewById<ImageLayout>(R.id.images).let {
            if (it.isVisible) {
                parent.doMeasureChildWithMargins(it, widthMeasureSpec, usedWidth, heightMeasureSpec, usedHeight)
                usedHeight += it.measuredHeightWithMargins
            }
        }

        parent.findViewById<VideoLayout>(R.id.video).let {
            if (it.isVisible) {
                parent.doMeasureChildWithMargins(it, widthMeasureSpec, usedWidth, heightMeasureSpec, usedHeight)
                usedHeight += it.measuredHeightWithMargins
            }
        }

        parent.findViewById<AutoplayLayout>(R.id.autoplay).let {
            if (it.isVisible) {
                parent.doMeasureChildWithMargins(it, widthMeasureSpec, usedWidth, heightMeasureSpec, usedHeight)
                usedHeight += it.measuredHeightWithMargins
            }
        }

        // Same action-bar and bottom-padding rule as in onLayout; the two passes must agree or
        // layout positions will not match the measured height.
        parent.findViewById<LinearLayout>(R.id.tweetAction).let {
            val visible = it != null && it.isVisible
            if (visible) {
                parent.doMeasureChildWithMargins(it, widthMeasureSpec, usedWidth, heightMeasureSpec, usedHeight)
                usedHeight += it.measuredHeightWithMargins
            }

            parent.findViewById<View?>(R.id.bottomPadding)?.let {
                if (!visible) {
                    parent.doMeasureChildWithMargins(it, widthMeasureSpec, usedWidth, heightMeasureSpec, usedHeight)
                    usedHeight += it.measuredHeightWithMargins
                }
            }
        }


        // The indicators are measured whether visible or not and add nothing to usedHeight; only
        // their measured width is used later, since layout derives their heights from the avatar.
        inReplyIndicator?.let {
            parent.doMeasureChildWithMargins(it, widthMeasureSpec, usedWidth, heightMeasureSpec, usedHeight)
        }

        hasReplyIndicator?.let {
            parent.doMeasureChildWithMargins(it, widthMeasureSpec, usedWidth, heightMeasureSpec, usedHeight)
        }

        // Final height is the byline plus every stacked child with margins, plus top and bottom
        // padding.
        parent.doSetMeasuredDimension(width, usedHeight + parent.paddingTop + parent.paddingBottom)
    }
}
