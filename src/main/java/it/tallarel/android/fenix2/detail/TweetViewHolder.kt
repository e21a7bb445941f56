/*
 * Puts a Tweet into a TweetDetailView inside a RecyclerView. It also rewires the view's two
 * callbacks so each event reaches the holder's listeners together with its tweet.
 */
package it.tallarel.android.fenix2.detail

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.tweet.TweetViewEvent

open class TweetViewHolder(
        private val view: TweetDetailView,
        private val onEventListener: (Tweet, TweetViewEvent) -> Unit,
        private val onDetailEventListener: (Tweet, TweetDetailViewEvent) -> Unit
) : RecyclerView.ViewHolder(view) {

    private val reply = view.findViewById<View>(R.id.reply)

    fun bind(tweet: Tweet) {
        view.bindTo(tweet)
        // New callbacks are set on each bind, so a recycled view reports events with the tweet it
        // was last bound to.
        view.onEventListener = { event ->
            onEventListener(tweet, event)
        }
        view.onDetailEventListener = { event ->
            onDetailEventListener(tweet, event)
        }
    }

}
