/*
 * Binds a tweet's video media to a grid cell. It loads the thumbnail through Glide, using a
 * VineLoader for Vine entities, and shows a YouTube or generic play overlay. A long press raises a
 * video peek for the media and its tweet.
 */
package it.tallarel.android.fenix2.user

import android.view.View
import android.widget.ImageView
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.peek.PeekEvent
import it.tallarel.android.fenix2.tweet.entities.VineLoader
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity

class UserVideoViewHolder(onPeek: (PeekEvent) -> Unit,
                          itemView: View)
    :
        UserMediaViewHolder(onPeek, itemView) {

    val thumbView: ImageView = itemView.findViewById(R.id.thumb)
    private val overlay: ImageView = itemView.findViewById(R.id.overlay)

    override fun bindTo(value: Pair<Tweet, MediaEntity>) {
        when (value.second) {
            is MediaEntity.Vine -> {
                // Only Vine thumbnails go through the custom loader; every other media kind uses
                // Glide's default loading.
                glide.using(VineLoader()).load(value.second.thumbUrl)
            }
            else -> glide.load(value.second.thumbUrl)
        }
                .placeholder(placeholder)
                .centerCrop()
                .into(thumbView)
        overlay.setImageResource(
                if (value.second is MediaEntity.Youtube) R.drawable.ic_youtube
                else R.drawable.ic_play
        )

        // Returning true marks the long press as consumed, so a normal click does not also fire.
        itemView.setOnLongClickListener {
            onPeek(PeekEvent.VideoPeek(value.second, value.first))
            true
        }
    }
}
