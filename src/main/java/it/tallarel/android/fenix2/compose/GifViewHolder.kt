/*
 * Binds a GifResult into a grid cell whose item view must be an ImageView. It uses a Glide request
 * manager created once per holder.
 */
package it.tallarel.android.fenix2.compose

import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.MutableListAdapter

class GifViewHolder(itemView: View): MutableListAdapter.ViewHolder<GifResult>(itemView) {

  private val glide = Glide.with(itemView.context)
  private val placeholder = ContextCompat.getDrawable(itemView.context, R.drawable.image_placeholder)

  override fun bindTo(value: GifResult) {
    // Loads the downsampled URL centre-cropped, caching the source on disk and showing the
    // placeholder until it arrives.
    glide.load(value.downsized)
        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
        .centerCrop()
        .placeholder(placeholder)
        .into(itemView as ImageView)
  }
}
