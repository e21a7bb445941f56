/*
 * Abstract base for holders bound to a (tweet, media entity) pair. It gives subclasses the peek
 * callback, a Glide request manager and a placeholder drawable, both taken from the item view's
 * context.
 */
package it.tallarel.android.fenix2.user

import android.view.View
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.peek.PeekEvent
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import it.tallarel.android.fenix2.util.MutableListAdapter

abstract class UserMediaViewHolder(protected val onPeek: (PeekEvent) -> Unit,
                                   itemView: View)
    : MutableListAdapter.ViewHolder<Pair<Tweet, MediaEntity>>(itemView) {
    protected val glide = Glide.with(itemView.context)
    protected val placeholder = ContextCompat.getDrawable(itemView.context, R.drawable.image_placeholder)
}
