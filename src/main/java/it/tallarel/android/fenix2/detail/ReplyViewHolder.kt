/*
 * Shows a Reply in a TweetView. Events raised by the view and clicks on the row both reach the
 * listener together with the reply's tweet.
 */
package it.tallarel.android.fenix2.detail

import androidx.recyclerview.widget.RecyclerView

import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.tweet.TweetView
import it.tallarel.android.fenix2.tweet.TweetViewEvent

class ReplyViewHolder(private val view: TweetView,
                      private val onEventListener: (Tweet, TweetViewEvent) -> Unit)
                            : RecyclerView.ViewHolder(view) {

    fun bind(reply: Reply) {
        view.bindTo(reply.tweet, reply.isReply, reply.hasReply)
        view.setOnEventListener { onEventListener(reply.tweet, it) }
        // A click anywhere on the row becomes a TweetClick for this tweet.
        view.setOnClickListener { onEventListener(reply.tweet, TweetViewEvent.TweetClick) }
    }

}
