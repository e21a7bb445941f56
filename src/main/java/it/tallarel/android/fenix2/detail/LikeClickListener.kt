/*
 * Toggles the like state of the tweet shown in a TweetDetailView and gives instant visual
 * feedback. A click first sends ToggleLike to the view's detail listener. It then reads the like
 * flag and count from currentTweet to decide how to change the button tint and the like count
 * label.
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

internal class LikeClickListener(private val detailView: TweetDetailView) : View.OnClickListener {

    override fun onClick(view: View) {
        detailView.onDetailEventListener(TweetDetailViewEvent.ToggleLike)
        // A missing tweet reads as not liked with zero likes, so the grow branch runs and the
        // label ends at 1.
        val liked = detailView.currentTweet?.isFavoritedByMe ?: false
        val count = detailView.currentTweet?.favoriteCount ?: 0
        if (liked) {
            detailView.findViewById<ImageButton>(R.id.like)?.clearTint()
            // Example: a liked tweet with 5 likes shows 4 at once, with no animation.
            detailView.updateLikeCountView(count - 1)
        } else {
            // The button shrinks to a tenth of its size, then grows back with a strong overshoot
            // over 350 ms.
            detailView.findViewById<ImageButton>(R.id.like).scaleX = 0.1f
            detailView.findViewById<ImageButton>(R.id.like).scaleY = 0.1f
            detailView.findViewById<ImageButton>(R.id.like).animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setInterpolator(OvershootInterpolator(4f))
                    .duration = 350
            detailView.findViewById<ImageButton>(R.id.like).animate().setListener(object : SimpleAnimatorListener() {

                // Keeps the count read at click time, so the label shown when the animation ends
                // is that value plus one.
                val currentCount: Int = count

                override fun onAnimationEnd(animation: Animator) {
                    // The tint and the new count appear only when the grow animation ends; for
                    // example, 5 likes becomes 6.
                    detailView.findViewById<ImageButton>(R.id.like)?.tint(detailView.colorAccent)
                    detailView.updateLikeCountView(currentCount + 1)
                }
            })
        }
    }
}
