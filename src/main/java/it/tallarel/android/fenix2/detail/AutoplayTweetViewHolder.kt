/*
 * Lets the Toro Container autoplay media in a tweet detail row by making this holder a ToroPlayer.
 * Every player call is forwarded to the AutoplayLayout found in the item view, and initialize also
 * hands that layout this holder and the container.
 */
package it.tallarel.android.fenix2.detail

import com.google.android.exoplayer2.ui.PlayerView

import im.ene.toro.ToroPlayer
import im.ene.toro.ToroUtil
import im.ene.toro.media.PlaybackInfo
import im.ene.toro.widget.Container

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.tweet.AutoplayLayout
import it.tallarel.android.fenix2.tweet.TweetViewEvent

class AutoplayTweetViewHolder(view: TweetDetailView,
                              onEventListener: (Tweet, TweetViewEvent) -> Unit,
                              onDetailEventListener: (Tweet, TweetDetailViewEvent) -> Unit)
                                : TweetViewHolder(view, onEventListener, onDetailEventListener),
                                ToroPlayer {

    /**
     * Looked up once at construction, so the item layout must contain a view with id autoplay of
     * type AutoplayLayout.
     */
    private val player: AutoplayLayout = itemView.findViewById(R.id.autoplay)

    /**
     * The adapter position sets this player's order among the container's players. RecyclerView
     * returns NO_POSITION while the holder is not bound.
     */
    override fun getPlayerOrder() = adapterPosition

    override fun getCurrentPlaybackInfo() = player.getCurrentPlaybackInfo()

    override fun initialize(container: Container, playbackInfo: PlaybackInfo) {
        player.initialize(this, container, playbackInfo)
    }

    override fun wantsToPlay(): Boolean {
        // Play is requested only when at least 65% of the item view is visible within its parent.
        // For example, an offset of 0.7 asks to play and 0.6 does not.
        return ToroUtil.visibleAreaOffset(this, itemView.parent) >= 0.65
    }

    override fun getPlayerView(): PlayerView = player.playerView

    override fun play() = player.play()

    override fun pause() = player.pause()

    override fun isPlaying() = player.isPlaying()

    override fun release() = player.release()

}
