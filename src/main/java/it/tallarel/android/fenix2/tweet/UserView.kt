/*
 * Shows a user's avatar, verification badge, name, screen name, an optional description and an
 * optional follower label, sizing and placing every child by hand. After inflation, font size and
 * typeface from the app settings are applied to the text children. bindTo fills the children from
 * a User and sets their visibility. onMeasure and onLayout then read those visibilities, so hidden
 * children take no space. The follower label sits across the top, the avatar sits below it on the
 * left with the badge overlapping its lower right corner, and the text rows stack to the avatar's
 * right.
 */
package it.tallarel.android.fenix2.tweet

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.emoji.EmojiSetting
import it.tallarel.android.fenix2.settings.FontType
import it.tallarel.android.fenix2.ui.widget.AvatarView
import it.tallarel.android.fenix2.util.getHeightWithMargins
import it.tallarel.android.fenix2.util.getMeasuredHeightWithMargins
import it.tallarel.android.fenix2.util.getMeasuredWidthWithMargins
import it.tallarel.android.fenix2.util.getWidthWithMargins
import it.tallarel.android.fenix2.util.isVisible
import it.tallarel.android.fenix2.util.layoutView
import it.tallarel.android.fenix2.widget.ClickableTextView
import it.tallarel.android.utils.extension.getStyledColor

class UserView(context: Context, attrs: AttributeSet) : ViewGroup(context, attrs) {
    /**
     * Read once when the view is built, so a later change to the setting only affects views
     * created afterwards.
     */
    private val emojiStyle: EmojiSetting = FenixApp.settings.emojiStyle
    /**
     * Resolved once from the theme and passed to the description builder in bindTo.
     */
    private val colorAccent = context.getStyledColor(R.attr.colorAccent)

    // Children are looked up on every access; isFollower and description are missing in some layouts
    private val profileImage: AvatarView get() = findViewById(R.id.profileImage)
    private val verifiedBadge: ImageView get() = findViewById(R.id.verifiedBadge)
    private val username: TextView get() = findViewById(R.id.username)
    private val userScreenName: TextView get() = findViewById(R.id.userScreenName)
    private val description get() = findViewById<ClickableTextView>(R.id.description)
    private val isFollower get() = findViewById<TextView>(R.id.isFollower)

    /**
     * Margin params are required because onMeasure uses measureChildWithMargins, which casts each
     * child's params to MarginLayoutParams.
     */
    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams
            = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(attrs: AttributeSet): ViewGroup.LayoutParams
            = ViewGroup.MarginLayoutParams(context, attrs)

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Skipped in the layout editor preview, so the app settings are not read there.
        if (!isInEditMode) {
            updateFontSize()
            updateFontType()
        }
    }

    private fun updateFontSize() {
        val fontSize = FenixApp.settings.fontSize
        username.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.userName())
        userScreenName.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.screenName())
        description?.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.tweetText())
    }

    private fun updateFontType() {
        val fontType = FenixApp.settings.fontType
        // With DEFAULT the inflated typefaces stay as they are. Otherwise only the family changes,
        // and each view keeps its current style, such as bold.
        if (fontType != FontType.DEFAULT) {
            val fontName = fontType.fontName
            username.typeface = Typeface.create(fontName, username.typeface.style)
            userScreenName.typeface = Typeface.create(fontName, userScreenName.typeface.style)
            description?.let { it.typeface = Typeface.create(fontName, it.typeface.style) }
            isFollower?.let { it.typeface = Typeface.create(fontName, it.typeface.style) }
        }
    }

    fun bindTo(user: User) {
        val context = context
        user.showProfileImage(context, profileImage)

        val name = user.name
        // Only the OREO emoji setting runs the name through processEmojis; any other setting shows
        // the name unchanged.
        username.text = when (emojiStyle) {
            EmojiSetting.OREO -> name.processEmojis()
            else -> name
        }
        userScreenName.text = "@" + user.screenName

        val descriptionView = description
        // Layouts without a description view skip this block. A null or empty description is set
        // to GONE, so measure and layout leave no room for it.
        if (descriptionView != null) {
            if (user.description?.isNotEmpty() == true) {
                description.text = user.buildUserClickableDescription(colorAccent, emojiStyle)
                description.visibility = View.VISIBLE
            } else {
                description.visibility = View.GONE
            }
        }

        // The follower label is shown only for users who follow; GONE removes its row from the top
        // of the layout.
        if (isFollower != null) {
            isFollower.visibility = if (user.isFollower) View.VISIBLE else View.GONE
        }
        verifiedBadge.visibility = if (user.isVerified) View.VISIBLE else View.GONE
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Positions come from the sizes stored by onMeasure, so this must run after a measure pass
        // that saw the same visibilities.
        var childTop = paddingTop

        if (isFollower != null && isFollower.isVisible()) {
            isFollower.layoutView(paddingLeft, childTop, isFollower.measuredWidth, isFollower.measuredHeight)
            childTop += isFollower.getHeightWithMargins()
        }
        profileImage.layoutView(paddingLeft, childTop, profileImage.measuredWidth, profileImage.measuredHeight)
        if (verifiedBadge.isVisible()) {
            // The integer division runs first: a 31px wide badge gives 31 / 3 * 2 = 20, so the
            // badge starts 20px left of the avatar's right edge and sticks out about 11px.
            verifiedBadge.layoutView(
                    profileImage.right - verifiedBadge.measuredWidth / 3 * 2,
                    profileImage.bottom - verifiedBadge.measuredHeight / 3 * 2,
                    verifiedBadge.measuredWidth,
                    verifiedBadge.measuredHeight)
        }
        // Text rows start just right of the avatar's margins. With paddingLeft 16 and an avatar 48
        // wide plus an 8px margin, childLeft is 72.
        val childLeft = profileImage.getWidthWithMargins() + paddingLeft
        // Text rows fill the space between the avatar column and the right padding.
        val childWidth = right - left - childLeft - paddingRight
        username.layoutView(childLeft, childTop, childWidth, username.measuredHeight)
        childTop += username.getHeightWithMargins()
        userScreenName.layoutView(childLeft, childTop, childWidth, userScreenName.measuredHeight)
        childTop += userScreenName.getHeightWithMargins()

        // The description gets the full width between the paddings, not the narrower column width
        // used for the name rows.
        val availableTextViewWidth = right - left - paddingRight - paddingLeft
        description?.let {
            if (it.isVisible()) {
                it.layoutView(childLeft, childTop, availableTextViewWidth, it.measuredHeight)
                childTop += it.getHeightWithMargins()
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The measured width is always the spec's size, whatever its mode. The height is built up
        // from the rows below.
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)

        // Keep track of the usedHeight
        var usedHeight = 0

        // Measured with no used width, so the follower label can span the whole row above the
        // avatar.
        if (isFollower != null && isFollower.isVisible()) {
            // Measure the isFollower
            measureChildWithMargins(isFollower, widthMeasureSpec, 0, heightMeasureSpec, 0)
            // Update the used height
            usedHeight += isFollower.getMeasuredHeightWithMargins()
        }

        // Call the measure for profileImage
        measureChildWithMargins(profileImage, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
        // Bottom of the avatar column, so the text rows cannot end above the avatar
        val avatarBottom = usedHeight + profileImage.getMeasuredHeightWithMargins()

        // Width used by profileImage width+margins
        var usedWidth = profileImage.getMeasuredWidthWithMargins()

        // Call the measure for verifiedBadge, pass the used width
        if (verifiedBadge.isVisible()) {
            // When the badge is visible, its width is added to usedWidth, so the name, screen name
            // and description are measured narrower by that amount.
            measureChildWithMargins(verifiedBadge, widthMeasureSpec,
                    usedWidth, heightMeasureSpec, usedHeight)
            usedWidth += verifiedBadge.getMeasuredWidthWithMargins()
        }

        // Call the measure for username, pass the used width
        measureChildWithMargins(username, widthMeasureSpec,
                usedWidth, heightMeasureSpec, usedHeight)
        // Update the used height
        usedHeight += username.getMeasuredHeightWithMargins()

        // Call the measure for userScreenName, pass the used width
        measureChildWithMargins(userScreenName, widthMeasureSpec,
                usedWidth, heightMeasureSpec, usedHeight)
        // Update the used height
        usedHeight += userScreenName.getMeasuredHeightWithMargins()

        // Call the measure for description, pass the used width
        description?.let {
            if (it.isVisible()) {
                measureChildWithMargins(it, widthMeasureSpec,
                        usedWidth, heightMeasureSpec, usedHeight)
                // Update the used height
                usedHeight += it.getMeasuredHeightWithMargins()
            }
        }

        // Example: follower 20, avatar 48 gives avatarBottom 68. The text rows 20 + 20 + 16 give
        // 56 with the description hidden, so the height becomes 68.
        usedHeight = maxOf(usedHeight, avatarBottom)
        // Padding is added only here because measureChildWithMargins already allows for the
        // parent's padding, so the used offsets above leave it out.
        usedHeight += paddingTop + paddingBottom
        setMeasuredDimension(widthSize, usedHeight)
    }
}
