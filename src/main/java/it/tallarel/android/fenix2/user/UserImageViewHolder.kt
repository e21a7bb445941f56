/*
 * Binds one tweet's media entity into an image cell, center-cropped and showing the placeholder
 * while it loads. Flickr and Instagram entities go through their own Glide loaders, and Instagram
 * uses entity.url rather than thumbUrl.
 */
package it.tallarel.android.fenix2.user

import android.view.View
import android.widget.ImageView

import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.peek.PeekEvent
import it.tallarel.android.fenix2.tweet.entities.FlickrLoader
import it.tallarel.android.fenix2.tweet.entities.InstagramLoader
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity

class UserImageViewHolder(
        onPeek: (PeekEvent) -> Unit,
        itemView: View
) : UserMediaViewHolder(onPeek, itemView) {
    /**
     * The row view must be an ImageView, or this cast throws when the holder is created.
     */
    val imageView = itemView as ImageView

    override fun bindTo(value: Pair<Tweet, MediaEntity>) {
        val (tweet, entity) = value

        val itemRequest = when (entity) {
            is MediaEntity.Flickr -> glide.using(FlickrLoader()).load(entity.thumbUrl)
            is MediaEntity.Instagram -> glide.using(InstagramLoader()).load(entity.url)
            else -> glide.load(entity.thumbUrl)
        }

        itemRequest
            .placeholder(placeholder)
            .centerCrop()
            .into(imageView)

        // A long press reports an image peek carrying both the entity and its tweet, and returning
        // true consumes the press.
        itemView.setOnLongClickListener {
            onPeek(PeekEvent.ImagePeek(entity, tweet))
            true
        }
    }
}
