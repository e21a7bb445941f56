/*
 * Toggles the retweet state of the tweet shown in a TweetDetailView and updates the button and the
 * count right away. ToggleRetweet is sent to the view's detail listener first. Only then are
 * isRetweetedByMe and retweetCount read from currentTweet, and they decide whether the button is
 * untinted or animated and tinted.
 */
package it.tallarel.android.fenix2.detail

import android.animation.Animator
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.ImageButton
import it.tallarel.android.fenix2.R
import it.tallarel.android.utils.extension.clearTint
import it.tallarel.android.utils.extension.tint
import it.tallarel.android.utils.view.SimpleAnimatorListener

internal class RetweetClickListener(private val detailView: TweetDetailView) : View.OnClickListener {

    override fun onClick(view: View) {
        detailView.onDetailEventListener(TweetDetailViewEvent.ToggleRetweet)
        val retweeted = detailView.currentTweet?.isRetweetedByMe ?: false
        // With no current tweet, the tweet counts as not retweeted with 0 retweets, so the
        // animation branch runs and the label ends at 1.
        val count = detailView.currentTweet?.retweetCount ?: 0
        if (retweeted) {
            detailView.findViewById<ImageButton>(R.id.retweet)?.clearTint()
            // Undoing a retweet has no animation; for example, 3 retweets shows 2 at once.
            detailView.updateRetweetCountView(count - 1)
        } else {
            // The button starts at 10% scale and springs back to full size, overshooting, for 350
            // ms.
            detailView.findViewById<ImageButton>(R.id.retweet).scaleX = 0.1f
            detailView.findViewById<ImageButton>(R.id.retweet).scaleY = 0.1f
            detailView.findViewById<ImageButton>(R.id.retweet).animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setInterpolator(OvershootInterpolator(4f))
                    .duration = 350
            detailView.findViewById<ImageButton>(R.id.retweet).animate().setListener(object : SimpleAnimatorListener() {

                // Holds the count read at click time, which the end callback adds one to.
                val currentCount: Int = count

                override fun onAnimationEnd(animation: Animator) {
                    // The accent tint and the raised count, for example 3 becoming 4, are applied
                    // only after the spring animation finishes.
                    detailView.findViewById<ImageButton>(R.id.retweet)?.tint(detailView.colorAccent)
                    detailView.updateRetweetCountView(currentCount + 1)
                }
            })
        }
    }
}
