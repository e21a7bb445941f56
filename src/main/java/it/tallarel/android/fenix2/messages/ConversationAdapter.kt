/*
 * Binds direct messages to list rows, using a sent or received layout depending on each message's
 * type. Each row shows styled text, a relative time, an avatar and at most one media attachment.
 * Sent messages show the account's own avatar, and received ones show the sender's. A long press
 * hands the message to onMessageSelected, and clicks on entities inside the text go to
 * onEntityClick. Font size, typeface, accent colour and emoji style are read when the adapter or
 * holder is created, not on each bind.
 */
package it.tallarel.android.fenix2.messages

import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.DirectMessage
import it.tallarel.android.fenix2.emoji.EmojiSetting
import it.tallarel.android.fenix2.images.SimpleRequestListener
import it.tallarel.android.fenix2.images.SingleImageActivity
import it.tallarel.android.fenix2.settings.FontType
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import it.tallarel.android.fenix2.user.UserProfileActivity
import it.tallarel.android.fenix2.util.MutableListAdapter
import it.tallarel.android.fenix2.util.RelativeDateFormatter
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.fenix2.videos.VideoActivity
import it.tallarel.android.utils.extension.getStyledColor
import timber.log.Timber

class ConversationAdapter(
    val account: Account,
    private val onMessageSelected: (DirectMessage) -> Unit,
    private val onEntityClick: (DisplayEntity) -> Unit
) : MutableListAdapter<DirectMessage, ConversationAdapter.ViewHolder>() {

  /**
   * One loader is shared by every holder and is used only for non-video thumbnails.
   */
  private val dmImageLoader = DmImageLoader(account)
  private val emojiStyle = FenixApp.settings.emojiStyle

  /**
   * The layout resource id doubles as the view type, which rowLayout returns as is. A new message
   * type therefore needs a branch here before the when compiles.
   */
  override fun getItemViewType(position: Int) = when (get(position).type) {
    DirectMessage.Type.SENT -> R.layout.view_message_sent
    DirectMessage.Type.RECEIVED -> R.layout.view_message_received
  }

  // The view type is the row layout resource id
  override fun rowLayout(viewType: Int) = viewType

  override fun onCreateViewHolder(view: View, parent: ViewGroup, viewType: Int) =
      ViewHolder(view, dmImageLoader, emojiStyle, onEntityClick).also { holder ->
        holder.itemView.setOnLongClickListener {
          // The position is read when the click happens, not when the row is bound, so it reflects
          // the row's current place in the list.
          onMessageSelected(get(holder.adapterPosition))
          true
        }
      }

  inner class ViewHolder(
      view: View,
      private val imageLoader: DmImageLoader,
      private val emojiSetting: EmojiSetting,
      private val onEntityClick: (DisplayEntity) -> Unit
  ) : MutableListAdapter.ViewHolder<DirectMessage>(view) {

    /**
     * Resolved once per holder from the theme and passed into buildStyledText on each bind.
     */
    private val colorAccent = view.context.getStyledColor(R.attr.colorAccent)
    private val dateFormatter = RelativeDateFormatter()

    private val avatar = view.findViewById<ImageView>(R.id.avatar)
    private val text = view.findViewById<TextView>(R.id.text)
    private val time = view.findViewById<TextView>(R.id.time)
    val attachment = view.findViewById<ImageView>(R.id.attachment)
    private val attachmentContainer = view.findViewById<FrameLayout>(R.id.attachment_container)
    private val attachmentOverlay = view.findViewById<ImageView>(R.id.attachment_overlay)

    init {
      val fontSize = FenixApp.settings.fontSize
      // The time label uses the same size as the message text.
      text.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.tweetText())
      time.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.tweetText())

      val fontType = FenixApp.settings.fontType
      // DEFAULT keeps the layout's typeface. Any other value swaps the font family but keeps the
      // existing style, such as bold.
      if (fontType != FontType.DEFAULT) {
        val fontName = fontType.fontName
        time.typeface = Typeface.create(fontName, time.typeface.style)
        text.typeface = Typeface.create(fontName, text.typeface.style)
      }
    }

    override fun bindTo(value: DirectMessage) {
      val displayText = buildStyledText(value, colorAccent, emojiSetting, onEntityClick)
      // A blank result, for example from a message that only carries media, hides the text view so
      // the row shows just the attachment.
      if (displayText.isBlank()) {
        text.gone()
      } else {
        text.visible()
        text.text = displayText
      }
      time.text = dateFormatter.format(value.time)

      val profileImageUrl = when (value.type) {
        DirectMessage.Type.SENT -> account.profileImageUrl
        else -> value.user.profileImageUrl
      }
      Glide.with(itemView.context)
          .load(profileImageUrl)
          .into(avatar)

      // Only received messages get an avatar click that opens the sender's profile.
      if (value.type == DirectMessage.Type.RECEIVED) {
        avatar.setOnClickListener {
          UserProfileActivity.start(itemView.context, value.user)
        }
      }

      // Only the first media entity is shown. A null or empty list hides the whole attachment
      // area.
      val entity = value.mediaEntities?.firstOrNull()
      if (entity != null) {
        attachmentContainer.visible()

        if (entity is MediaEntity.Video) {
          attachment.setOnClickListener {
            VideoActivity.start(itemView.context, entity)
          }
          attachmentOverlay.visible()

          // Video thumbnails use Glide's default loader and show the play overlay. Both listener
          // callbacks return false, so Glide still handles display and errors itself after the
          // failure is logged.
          Glide.with(itemView.context)
              .load(entity.thumbUrl)
              .centerCrop()
              .listener(SimpleRequestListener({ _, _, _ -> false }, { e, source, _ ->
                Timber.e(e, "Cannot load $source")
                false
              }))
              .into(attachment)
        } else {
          attachment.setOnClickListener {
            SingleImageActivity.start(itemView.context, entity, attachment)
          }
          attachmentOverlay.gone()

          // Image thumbnails go through the custom loader, and DiskCacheStrategy.ALL caches them
          // on disk.
          Glide.with(itemView.context)
              .using(imageLoader)
              .load(entity.thumbUrl)
              .diskCacheStrategy(DiskCacheStrategy.ALL)
              .centerCrop()
              .listener(SimpleRequestListener({ _, _, _ -> false }, { e, source, _ ->
                Timber.e(e, "Cannot load $source")
                false
              }))
              .into(attachment)
        }
      } else {
        attachmentContainer.gone()
      }
    }

  }

}
