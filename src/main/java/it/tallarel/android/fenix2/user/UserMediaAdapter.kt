/*
 * Lists a user's media as tweet-and-entity pairs. Video, GIF, YouTube and Vine entities get a
 * video cell, and every other entity gets an image cell. Because the type value doubles as the
 * layout id, a single value chooses both the layout that is inflated and the holder class.
 */
package it.tallarel.android.fenix2.user

import android.view.View
import android.view.ViewGroup

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.peek.PeekEvent
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import it.tallarel.android.fenix2.util.MutableListAdapter

class UserMediaAdapter(
        private val onPeek: (PeekEvent) -> Unit
) : MutableListAdapter<Pair<Tweet, MediaEntity>, UserMediaViewHolder>() {
    override fun getItemViewType(position: Int): Int {
        // The tweet half of the pair plays no part in choosing the type; only the entity's class
        // does.
        val entity = get(position).second
        return if (entity is MediaEntity.Video ||
                entity is MediaEntity.Gif ||
                entity is MediaEntity.Youtube ||
                entity is MediaEntity.Vine) {
            R.layout.view_user_media_preview_video
        } else {
            R.layout.view_user_media_preview_image
        }
    }

    override fun onCreateViewHolder(view: View, parent: ViewGroup, viewType: Int): UserMediaViewHolder {
        return when (viewType) {
            // Any type other than the video layout gets an image holder, which matches the two
            // values that getItemViewType returns.
            R.layout.view_user_media_preview_video -> UserVideoViewHolder(onPeek, view)
            else -> UserImageViewHolder(onPeek, view)
        }
    }

    // The view type is the layout resource itself
    override fun rowLayout(viewType: Int): Int {
        return viewType
    }
}
