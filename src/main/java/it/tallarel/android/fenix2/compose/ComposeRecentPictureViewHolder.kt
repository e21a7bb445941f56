/*
 * Binds one recent-picture Uri into its row's ImageView with Glide, showing a placeholder until
 * the image loads.
 */
package it.tallarel.android.fenix2.compose

import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.ListAdapter

class ComposeRecentPictureViewHolder(itemView: View) : ListAdapter.ViewHolder<Uri>(itemView) {

    /**
     * The request manager and placeholder are created once per holder and reused on every bind.
     */
    private val glide = Glide.with(itemView.context)
    private val placeholder = ContextCompat.getDrawable(itemView.context, R.drawable.image_placeholder)

    override fun bindTo(entity: Uri) {
        glide.load(entity)
                .placeholder(placeholder)
                .thumbnail(0.1f)
                .centerCrop()
                .into(itemView as ImageView)
    }
}
