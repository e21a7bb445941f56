package it.tallarel.android.fenix2.videos

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.isVisible

/**
 * Shows a player full screen: a spinner while it buffers and VideoControlView along the bottom. A
 * tap shows or hides the controls, which also hide by themselves while the video plays.
 */
class VideoPlayerView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val buffering: ProgressBar
    private val controls: VideoControlView

    /**
     * Only the spinner listens here; the controls listen to the player themselves.
     */
    private val listener = object : Player.EventListener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) = updateBuffering()
    }

    var player: SimpleExoPlayer? = null
        set(value) {
            // The old player no longer drives the spinner.
            field?.removeListener(listener)
            field = value
            value?.addListener(listener)
            // The controls get the same player and listen to it on their own.
            controls.player = value
            updateBuffering()
            // A new player starts with the controls shown.
            controls.show()
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_video_player, this, true)
        buffering = findViewById(R.id.buffering)
        controls = findViewById(R.id.controls)
    }

    fun setControllerVisibilityListener(listener: VideoControlView.VisibilityListener?) {
        controls.visibilityListener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only the press toggles, so one tap toggles once; with no player touches pass through.
        if (player == null || event.actionMasked != MotionEvent.ACTION_DOWN) {
            return false
        }
        if (controls.isVisible()) controls.hide() else controls.show()
        return true
    }

    private fun updateBuffering() {
        // With no player the comparison fails and the spinner hides.
        buffering.visibility = if (player?.playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
    }
}
