/*
 * Wraps a player in a black 16:9 frame. setPlayer moves the event listener from the old player to
 * the new one, hands the player to the progress bar and refreshes the spinner; the listener
 * refreshes the spinner again on every state change. The spinner shows only while the player is
 * buffering, and stays hidden with no player.
 */
package it.tallarel.android.fenix2.peek

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.widget.AspectRatioFrameLayout

/**
 * The frame a peeked video plays in, 16:9 and as wide as the peek, with a spinner while the player
 * buffers and its progress along the bottom edge.
 */
class PeekVideoPlayerView(context: Context, attrs: AttributeSet?) : AspectRatioFrameLayout(context, attrs) {

    private var player: SimpleExoPlayer? = null
    private val buffering: ProgressBar
    private val progress: VideoPeekProgress

    private val listener = object : Player.EventListener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) = updateBuffering()
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_peek_video_player, this, true)
        buffering = findViewById(R.id.buffering)
        progress = findViewById(R.id.progress)
        setBackgroundColor(Color.BLACK)
        setAspectRatio(16f / 9f)
    }

    fun setPlayer(player: SimpleExoPlayer?) {
        // Detaching first keeps a replaced player from toggling this view's spinner.
        this.player?.removeListener(listener)
        this.player = player
        player?.addListener(listener)
        progress.setPlayer(player)
        // Refreshed here so the spinner matches the new player's current state, or hides when the
        // player is null.
        updateBuffering()
    }

    private fun updateBuffering() {
        buffering.visibility = if (player?.playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
    }
}
