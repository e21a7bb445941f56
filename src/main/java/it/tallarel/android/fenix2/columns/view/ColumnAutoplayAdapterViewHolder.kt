/*
 * Lets one list row take part in Toro autoplay: Toro asks the holder for its order and whether it
 * wants to play, and every playback call is handed on to the row's AutoplayLayout.
 */
package it.tallarel.android.fenix2.columns.view

import android.view.View

import com.google.android.exoplayer2.ui.PlayerView

import im.ene.toro.ToroPlayer
import im.ene.toro.ToroUtil
import im.ene.toro.media.PlaybackInfo
import im.ene.toro.widget.Container

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.tweet.AutoplayLayout

/**
 * Binds one list row to the Toro autoplay container and passes every player callback on to the
 * AutoplayLayout with id autoplay.
 */
class ColumnAutoplayAdapterViewHolder(itemView: View) : ColumnAdapterViewHolder(itemView), ToroPlayer {
    private val player: AutoplayLayout = itemView.findViewById(R.id.autoplay)

    override fun getCurrentPlaybackInfo(): PlaybackInfo = player.getCurrentPlaybackInfo()

    /**
     * Order follows the row's adapter position, so Toro ranks players by where they sit in the
     * list.
     */
    override fun getPlayerOrder(): Int = adapterPosition

    override fun getPlayerView(): PlayerView = player.playerView

    override fun initialize(container: Container, playbackInfo: PlaybackInfo) {
        player.initialize(this, container, playbackInfo)
    }

    override fun isPlaying(): Boolean = player.isPlaying()

    override fun pause() {
        player.pause()
    }

    override fun play() {
        player.play()
    }

    override fun release() {
        player.release()
    }

    /**
     * True only when Toro's visible-area offset against the parent is at least 0.65; for example,
     * 0.6 gives false and 0.7 gives true.
     */
    override fun wantsToPlay(): Boolean = ToroUtil.visibleAreaOffset(this, itemView.parent) >= 0.65
}
