/*
 * Supplies the recent-pictures list from a fixed list of Uris, inflating each row from
 * view_recent_picture and binding it through ComposeRecentPictureViewHolder.
 */
package it.tallarel.android.fenix2.compose

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.ListAdapter

class ComposeRecentPicturesAdapter(items: List<Uri>) : ListAdapter<Uri, ComposeRecentPictureViewHolder>(items) {

    override fun onViewRecycled(holder: ComposeRecentPictureViewHolder) {
        super.onViewRecycled(holder)
        // Cancels the row's pending Glide load so a late image cannot land in a reused view.
        Glide.clear(holder.itemView as ImageView)
    }

    override fun rowLayout(viewType: Int): Int = R.layout.view_recent_picture

    override fun onCreateViewHolder(view: View,
                                    parent: ViewGroup,
                                    viewType: Int): ComposeRecentPictureViewHolder = ComposeRecentPictureViewHolder(view)

}
