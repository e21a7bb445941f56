/*
 * Binds one attachment to a row. Glide loads its path into the image with a placeholder and a
 * center crop, and an overlay icon marks every type other than IMAGE.
 */
package it.tallarel.android.fenix2.compose

import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.MutableListAdapter
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.visible

class AttachmentViewHolder(view: View) : MutableListAdapter.ViewHolder<Attachment>(view) {
  private val glide = Glide.with(itemView.context)
  private val placeholder = ContextCompat.getDrawable(itemView.context, R.drawable.image_placeholder)
  private val imageView: ImageView = itemView.findViewById(R.id.image)
  private val videoOverlay: ImageView = itemView.findViewById(R.id.video_overlay)

  override fun bindTo(value: Attachment) {
    // GIF falls into the else branch, so GIFs get the overlay just like videos.
    if (value.type == Attachment.Type.IMAGE) {
      videoOverlay.gone()
    } else {
      videoOverlay.visible()
    }
    glide.load(value.path)
        .placeholder(placeholder)
        .thumbnail(.1f)
        .centerCrop()
        .into(imageView)
  }
}
