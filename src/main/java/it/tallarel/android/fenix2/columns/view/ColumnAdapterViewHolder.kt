/*
 * Binds a tweet into its TweetView row and sets it expanded or collapsed without animation;
 * subclasses may override this.
 */
package it.tallarel.android.fenix2.columns.view

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.tweet.TweetView

open class ColumnAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    open fun bindTo(tweet: Tweet, isExpanded: Boolean) {
        (itemView as TweetView).run {
            bindTo(tweet)
            if(isExpanded) expand() else collapse()
        }
    }
}
