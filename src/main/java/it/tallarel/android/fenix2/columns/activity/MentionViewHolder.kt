/*
 * Shows a mention by binding it into the row's TweetView, which also answers the wide-content
 * question.
 */
package it.tallarel.android.fenix2.columns.activity

import android.view.View

import it.tallarel.android.fenix2.tweet.TweetView

class MentionViewHolder(itemView: View) : InteractionViewHolder(itemView) {
    override fun bindTo(interaction: AccountInteraction, expanded: Boolean) {
        val mention = (interaction as AccountInteraction.Mention).mention
        with(itemView as TweetView) {
            bindTo(mention)
            // Expanding or collapsing on every bind keeps a recycled view from carrying over the
            // previous state.
            if (expanded)
                expand()
            else
                collapse()
        }
    }

    override fun hasWideContent(): Boolean {
        return (itemView as TweetView).hasWideContent()
    }
}
