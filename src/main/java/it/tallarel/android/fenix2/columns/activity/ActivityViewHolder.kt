/*
 * Row holder for follow, retweet and like activity in an account's interaction list. The
 * constructor applies the font size, display name and font type settings once to the row's text
 * views. bindTo then fills the avatar, names, icon, label and optional tweet text from an Activity
 * interaction. Whether the row is wide depends on which layout the holder was created for.
 */
package it.tallarel.android.fenix2.columns.activity

import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Activity
import it.tallarel.android.fenix2.emoji.EmojiSetting
import it.tallarel.android.fenix2.settings.DisplayName
import it.tallarel.android.fenix2.settings.FontType
import it.tallarel.android.fenix2.tweet.processEmojis
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.utils.extension.getStyledColor

class ActivityViewHolder(itemView: View, private val viewType: Int)
    : InteractionViewHolder(itemView) {

    val avatar: ImageView = itemView.findViewById(R.id.profile_image)
    private val icon: ImageView = itemView.findViewById(R.id.activity_icon)
    private val userScreenName: TextView = itemView.findViewById(R.id.user_screen_name)
    private val username: TextView = itemView.findViewById(R.id.username)
    private val label: TextView = itemView.findViewById(R.id.activity_label)
    private val text: TextView = itemView.findViewById(R.id.activity_text)

    /**
     * Read once per holder, so a changed emoji setting only affects holders created afterwards.
     */
    private val emojiStyle = FenixApp.settings.emojiStyle

    init {
        val textSize = FenixApp.settings.fontSize
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize.tweetText())
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize.tweetText())
        username.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize.userName())
        userScreenName.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize.screenName())

        // FULL_NAME hides the @handle. USERNAME hides the full name and gives the handle the
        // name's size, typeface and primary text color so it reads as the name. Any other value
        // shows both.
        when (FenixApp.settings.displayName) {
            DisplayName.FULL_NAME -> {
                userScreenName.gone()
            }
            DisplayName.USERNAME -> {
                username.gone()
                userScreenName.setTextSize(
                    TypedValue.COMPLEX_UNIT_SP,
                    textSize.userName()
                )
                userScreenName.setTypeface(
                    username.typeface,
                    username.typeface.style
                )

                userScreenName.setTextColor(
                    itemView.context.getStyledColor(
                        android.R.attr.textColorPrimary
                    )
                )
            }
            else -> {}
        }

        // Runs after the display name step, so each view keeps its current style, such as bold or
        // italic, including the style just copied onto the handle, while only the family changes.
        FenixApp.settings.fontType.let {
            if (it != FontType.DEFAULT) {
                val fontName = it.fontName
                userScreenName.typeface = Typeface.create(fontName, userScreenName.typeface.style)
                username.typeface = Typeface.create(fontName, username.typeface.style)
                label.typeface = Typeface.create(fontName, label.typeface.style)
                text.typeface = Typeface.create(fontName, text.typeface.style)
            }
        }
    }

    override fun bindTo(interaction: AccountInteraction, expanded: Boolean) {
        // Only Activity interactions may reach this holder; any other kind throws
        // ClassCastException here.
        val activity = (interaction as AccountInteraction.Activity).activity
        // With the OREO emoji style the display name goes through processEmojis; otherwise it is
        // shown as is.
        val userText = activity.source.name.let {
            if (emojiStyle == EmojiSetting.OREO) it.processEmojis() else it
        }
        username.text = userText
        userScreenName.text = "@${activity.source.screenName}"

        activity.source.showProfileImage(itemView.context, avatar)

        label.text = activity.type.name

        // Both when expressions cover each Activity.Type, so a new type must be added to both for
        // the code to compile.
        icon.setImageResource(
            when (activity.type) {
                Activity.Type.FOLLOW -> R.drawable.ic_follow
                Activity.Type.RETWEET -> R.drawable.ic_retweet
                Activity.Type.LIKE -> R.drawable.ic_like
            }
        )

        label.setText(
            when (activity.type) {
                Activity.Type.FOLLOW -> R.string.followed_you
                Activity.Type.RETWEET -> R.string.retweeted_your_tweet
                Activity.Type.LIKE -> R.string.liked_your_tweet
            }
        )

        // A null text hides the view. Setting visibility in both branches matters because recycled
        // holders keep the previous row's state.
        if (activity.text != null) {
            text.text = activity.text
            text.visible()
        } else {
            text.gone()
        }
    }

    /**
     * Wide only when the holder was created for the wide row layout.
     */
    override fun hasWideContent(): Boolean {
        return viewType == R.layout.view_activity_row_wide
    }
}
