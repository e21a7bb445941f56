/*
 * Binds one conversation row, showing the newest message of a Conversation. The constructor reads
 * the app settings once (date format, emoji style, font size, display name mode, font type) and
 * applies them to the row's views. bindTo then fills those views each time the holder is reused
 * for another item. Settings are therefore captured per holder, so a change only shows in holders
 * created after it.
 */
package it.tallarel.android.fenix2.columns.messages

import android.graphics.Typeface
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Conversation
import it.tallarel.android.fenix2.data.model.DirectMessage
import it.tallarel.android.fenix2.emoji.EmojiSetting
import it.tallarel.android.fenix2.messages.buildStyledText
import it.tallarel.android.fenix2.settings.DateFormat
import it.tallarel.android.fenix2.settings.DisplayName
import it.tallarel.android.fenix2.settings.FontType
import it.tallarel.android.fenix2.tweet.processEmojis
import it.tallarel.android.fenix2.user.UserProfileActivity
import it.tallarel.android.fenix2.util.AbsoluteDateFormatter
import it.tallarel.android.fenix2.util.DateFormatter
import it.tallarel.android.fenix2.util.MutableListAdapter
import it.tallarel.android.fenix2.util.RelativeDateFormatter
import it.tallarel.android.fenix2.util.ShortRelativeDateFormatter
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.utils.extension.getStyledColor

class ConversationViewHolder(view: View) :
  MutableListAdapter.ViewHolder<Conversation>(view) {

  /**
   * The when has no else branch, so it must cover every DateFormat value. One formatter is built
   * per holder and reused for every bind.
   */
  private val dateFormatter: DateFormatter = when (FenixApp.settings.dateFormat) {
    DateFormat.ABSOLUTE -> AbsoluteDateFormatter(view.context)
    DateFormat.RELATIVE -> RelativeDateFormatter()
    DateFormat.SHORT_RELATIVE -> ShortRelativeDateFormatter()
  }
  private val emojiStyle = FenixApp.settings.emojiStyle

  private val avatar: ImageView = view.findViewById(R.id.profile_image)
  private val name: TextView = view.findViewById(R.id.username)
  private val screeName: TextView = view.findViewById(R.id.user_screen_name)
  private val timestamp: TextView = view.findViewById(R.id.timestamp)
  private val text: TextView = view.findViewById(R.id.text)
  private val reply: View = view.findViewById(R.id.reply)
  private val unreadCount: TextView = view.findViewById(R.id.unread_count)

  private val colorAccent = view.context.getStyledColor(R.attr.colorAccent)

  init {
    // Apply font size setting
    val fontSize = FenixApp.settings.fontSize
    name.textSize = fontSize.userName()
    screeName.textSize = fontSize.screenName()
    timestamp.textSize = fontSize.tweetTimestamp()
    text.textSize = fontSize.tweetText()
    unreadCount.textSize = fontSize.tweetText()

    // Apply display name setting
    when (FenixApp.settings.displayName) {
      // In FULL_NAME mode only the handle is hidden. Any other value besides USERNAME leaves both
      // views as the layout styles them.
      DisplayName.FULL_NAME -> gone(screeName)
      DisplayName.USERNAME -> {
        gone(name)
        // In USERNAME mode the handle stands in for the hidden name, so it takes the name's size,
        // typeface and primary text colour.
        screeName.textSize = fontSize.userName()
        screeName.setTypeface(name.typeface, name.typeface.style)
        screeName.setTextColor(itemView.context.getStyledColor(android.R.attr.textColorPrimary))
      }
      else -> {}
    }

    // Apply font settings
    FenixApp.settings.fontType.let { fontType ->
      if (fontType != FontType.DEFAULT) {
        // Passing each view's current style to Typeface.create keeps the bold or italic set in the
        // layout and swaps only the family.
        val fontStyle = fontType.fontName
        name.typeface = Typeface.create(fontStyle, name.typeface.style)
        screeName.typeface = Typeface.create(fontStyle, screeName.typeface.style)
        timestamp.typeface = Typeface.create(fontStyle, timestamp.typeface.style)
        text.typeface = Typeface.create(fontStyle, text.typeface.style)
        unreadCount.typeface = Typeface.create(fontStyle, unreadCount.typeface.style)
      }
    }
  }

  override fun bindTo(value: Conversation) {
    name.text = value.lastMessage.user.name.let {
      // Only the OREO emoji style runs the name through processEmojis. Other styles show the name
      // as it comes.
      when (emojiStyle) {
        EmojiSetting.OREO -> processEmojis(it)
        else -> it
      }
    }
    screeName.text = "@${value.lastMessage.user.screenName}"
    timestamp.text = dateFormatter.format(value.lastMessage.time)
    value.lastMessage.user.showProfileImage(itemView.context, avatar)
    text.text = buildStyledText(value.lastMessage, colorAccent, emojiStyle)
    // Both branches set visibility because holders are recycled. Without the else, a row could
    // keep the reply view left visible by a previous item.
    if (value.lastMessage.type == DirectMessage.Type.SENT) {
      visible(reply)
    } else {
      gone(reply)
    }
    // A zero or negative count hides the badge entirely, rather than showing "0".
    if (value.unreadCount > 0) {
      visible(unreadCount)
      unreadCount.text = value.unreadCount.toString()
    } else {
      gone(unreadCount)
    }
    // The listener is replaced on every bind so that it captures the current value, not the one
    // from an earlier bind.
    avatar.setOnClickListener {
      UserProfileActivity.start(itemView.context, value.lastMessage.user)
    }
  }
}
