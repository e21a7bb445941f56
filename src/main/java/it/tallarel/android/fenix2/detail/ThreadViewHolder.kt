/*
 * Holds one ThreadTweetView in the thread list and binds a tweet to it.
 */
package it.tallarel.android.fenix2.detail

import androidx.recyclerview.widget.RecyclerView
import it.tallarel.android.fenix2.data.model.Tweet

class ThreadViewHolder(private val view: ThreadTweetView) : RecyclerView.ViewHolder(view) {

  fun bind(tweet: Tweet) = view.bindTo(tweet)

}
