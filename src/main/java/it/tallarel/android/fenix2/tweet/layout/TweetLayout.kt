/*
 * Sizes and places the byline of a tweet view: the avatar with an optional verified badge at the
 * top left, the timestamp and an optional liked icon at the top right, and one or two name lines
 * between them. A subclass's onMeasure calls measureByline and its onLayout calls layoutByline,
 * which reads the measured sizes, so the measure pass must run first. Which name lines appear is
 * fixed once at construction. The returned BylineLayout tells the subclass where the rest of the
 * tweet starts and how wide the names column is.
 */
package it.tallarel.android.fenix2.tweet.layout

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.settings.DisplayName
import it.tallarel.android.fenix2.tweet.TweetView
import it.tallarel.android.fenix2.ui.widget.AvatarView
import it.tallarel.android.fenix2.util.getHeightWithMargins
import it.tallarel.android.fenix2.util.getMeasuredHeightWithMargins
import it.tallarel.android.fenix2.util.getMeasuredWidthWithMargins
import it.tallarel.android.fenix2.util.getWidthWithMargins
import it.tallarel.android.fenix2.util.isVisible
import it.tallarel.android.fenix2.util.layoutView

abstract class TweetLayout(internal val parent: TweetView) {

    /**
     * Result of layoutByline in parent coordinates: currentTop is the first y below the byline,
     * and contentLeft and contentWidth span the column between the avatar and the timestamp or
     * liked icon.
     */
    data class BylineLayout(
        val currentTop: Int,
        val contentLeft: Int,
        val contentWidth: Int
    )

    /**
     * When true, both passes stretch the byline to at least the avatar's height with margins, so
     * content below it starts under the avatar.
     */
    abstract fun hasWideContent(): Boolean

    abstract fun onFinishInflate()
    abstract fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int)
    abstract fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int)

    protected val showUsername: Boolean
    val showFullName: Boolean

    /**
     * In the layout editor both name lines are shown without reading FenixApp.settings; otherwise
     * every DisplayName branch must assign both vals.
     */
    init {
        if (parent.isInEditMode) {
            showFullName = true
            showUsername = true
        } else {
            when(FenixApp.settings.displayName) {
                DisplayName.FULL_NAME -> {
                    showFullName = true
                    showUsername = false
                }

                DisplayName.USERNAME -> {
                    showFullName = false
                    showUsername = true
                }

                DisplayName.BOTH -> {
                    showFullName = true
                    showUsername = true
                }
            }
        }
    }

    /**
     * Returns the avatar's width with margins and the byline height. The timestamp and liked icon
     * are measured before the names so the names get only the leftover width. Example: avatar 56,
     * timestamp 40 and liked 20 give usedWidth 116; a full name of 20 and a screen name of 16 give
     * a height of 36, or 56 with wide content.
     */
    protected fun measureByline(widthMeasureSpec: Int, heightMeasureSpec: Int): Pair<Int, Int> {
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        parent.doMeasureChildWithMargins(
            parent.profileImage,
            widthMeasureSpec,
            0,
            heightMeasureSpec,
            0
        )
        // Compute left column width
        var usedWidth = 0
        val profileImageWidth = parent.profileImage.getMeasuredWidthWithMargins()
        usedWidth += profileImageWidth

        // then layout timestamp and liked if necessary, so we can allocate
        // whatever remains between name (on the left) and timestamp/liked (on the right)
        if (parent.verifiedBadge.isVisible()) {
            // usedWidth is not increased afterwards because the badge overlaps the avatar instead
            // of taking its own column.
            parent.doMeasureChildWithMargins(
                parent.verifiedBadge,
                widthMeasureSpec,
                usedWidth,
                heightMeasureSpec,
                0
            )
        }
        // Only the stacked name lines count toward this height; the timestamp's height is not
        // added.
        var maxChildHeight = 0

        // then the timestamp, on the upper right corner
        parent.doMeasureChildWithMargins(
            parent.timestamp,
            widthMeasureSpec,
            usedWidth,
            heightMeasureSpec,
            0
        )
        usedWidth += parent.timestamp.getMeasuredWidthWithMargins()

        // then optionally the liked icon
        if (parent.likedByMe?.isVisible() == true) {
            parent.doMeasureChildWithMargins(
                parent.likedByMe!!,
                widthMeasureSpec,
                usedWidth,
                heightMeasureSpec,
                0
            )
            usedWidth += parent.likedByMe!!.getMeasuredWidthWithMargins()
        }

        // always place name at the top
        if (showFullName) {
            parent.doMeasureChildWithMargins(
                parent.username,
                widthMeasureSpec,
                usedWidth,
                heightMeasureSpec,
                0
            )
            maxChildHeight += parent.username.getMeasuredHeightWithMargins()
        }
        if (showUsername) {
            // Passing maxChildHeight as the used height gives the screen name only the height left
            // below the full name.
            parent.doMeasureChildWithMargins(
                parent.userScreenName,
                widthMeasureSpec,
                usedWidth,
                heightMeasureSpec,
                maxChildHeight
            )
            maxChildHeight += parent.userScreenName.getMeasuredHeightWithMargins()
        }

        // with wide content, the byline is at least as tall as the profile image
        if (hasWideContent()) {
            val minimumHeight = parent.profileImage.getMeasuredHeightWithMargins()

            if (maxChildHeight < minimumHeight) {
                maxChildHeight = minimumHeight
            }
        }
        return Pair(profileImageWidth, maxChildHeight)
    }

    /**
     * right - left is the parent's width, so every x here is relative to the parent, and sizes
     * come from the preceding measure pass.
     */
    protected fun layoutByline(left: Int, top: Int, right: Int, bottom: Int): BylineLayout {
        // left column
        var currentTop = parent.paddingTop
        // PROFILE IMAGE: to the upper left corner
        parent.profileImage.layoutView(
            parent.paddingLeft,
            currentTop,
            parent.profileImage.measuredWidth,
            parent.profileImage.measuredHeight
        )
        // static verified badge at the bottom right corner of the profile image
        if (parent.verifiedBadge.isVisible()) {
            // Two thirds of the badge overlaps the avatar's bottom-right corner. Integer division
            // runs first, so a 25px badge gives 25 / 3 * 2 = 16.
            val badgeLeft =
                parent.profileImage.right - parent.verifiedBadge.measuredWidth / 3 * 2
            val badgeTop =
                parent.profileImage.bottom - parent.verifiedBadge.measuredHeight / 3 * 2
            parent.verifiedBadge.layoutView(
                badgeLeft,
                badgeTop,
                parent.verifiedBadge.measuredWidth,
                parent.verifiedBadge.measuredHeight
            )
        }

        // width taken by the liked icon, if shown
        var likedByMeWidth = 0
        // The timestamp is shifted left by this width so the liked icon can sit flush against the
        // right padding.
        if (parent.likedByMe?.isVisible() == true) {
            likedByMeWidth = parent.likedByMe!!.getMeasuredWidthWithMargins()
        }

        // TIMESTAMP: to the upper right corner
        parent.timestamp.layoutView(
            right - left - parent.paddingRight - parent.timestamp.getMeasuredWidthWithMargins() - likedByMeWidth,
            currentTop,
            parent.timestamp.measuredWidth,
            parent.timestamp.measuredHeight
        )

        // LIKED BY ME
        if (parent.likedByMe?.isVisible() == true) {
            val likedLeft = right - left - parent.paddingRight - likedByMeWidth
            // Centres the icon vertically on the timestamp: a top of 8, a timestamp height of 20
            // and an icon height of 12 give 8 + 10 - 6 = 12.
            val likedTop =
                parent.timestamp.top + parent.timestamp.measuredHeight / 2 - parent.likedByMe!!.measuredHeight / 2
            parent.likedByMe!!.layoutView(
                likedLeft,
                likedTop,
                parent.likedByMe!!.measuredWidth,
                parent.likedByMe!!.measuredHeight
            )
        }

        // names take the space between the profile image and timestamp/liked
        val contentLeft = parent.profileImage.getWidthWithMargins() + parent.paddingLeft
        // Uses the laid-out widths set just above. Example: a width of 400, paddingLeft 8 and an
        // avatar of 56 give contentLeft 64; a timestamp of 40, liked 20 and paddingRight 8 leave
        // 400 - 64 - 68 = 268.
        val contentWidth =
            right - left - contentLeft - (parent.timestamp.getWidthWithMargins() + likedByMeWidth + parent.paddingRight)

        // USERNAME
        if (showFullName) {
            parent.username.layoutView(
                contentLeft,
                currentTop,
                contentWidth,
                parent.username.measuredHeight
            )
            // currentTop advances past each shown name line, so the screen name stacks under the
            // full name and the result points below both.
            currentTop += parent.username.getHeightWithMargins()
        }
        // SCREENNAME: below username
        if (showUsername) {
            parent.userScreenName.layoutView(
                contentLeft,
                currentTop,
                contentWidth,
                parent.userScreenName.measuredHeight
            )
            currentTop += parent.userScreenName.getHeightWithMargins()
        }

        // give space under profile image if necessary
        if (hasWideContent()) {
            // Keeps the reported top under the avatar, the same minimum that measureByline applied
            // to the height.
            val minTop = parent.paddingTop + parent.profileImage.getMeasuredHeightWithMargins()
            if (currentTop < minTop) {
                currentTop = minTop
            }
        }

        return TweetLayout.BylineLayout(currentTop, contentLeft, contentWidth)
    }
}

// child views of the tweet, looked up by id; likedByMe is missing from some layouts
private val TweetView.profileImage: AvatarView
    get() = findViewById(R.id.profileImage)

private val TweetView.verifiedBadge: ImageView
    get() = findViewById(R.id.verifiedBadge)

/**
 * Nullable because some layouts lack this view, so each use checks it with ?. before the !! calls.
 */
private val TweetView.likedByMe: ImageView?
    get() = findViewById(R.id.likedByMe)

private val TweetView.timestamp: TextView
    get() = findViewById(R.id.timestamp)

private val TweetView.username: TextView
    get() = findViewById(R.id.username)

private val TweetView.userScreenName: TextView
    get() = findViewById(R.id.userScreenName)
