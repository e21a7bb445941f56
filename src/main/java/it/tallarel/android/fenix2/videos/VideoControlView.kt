package it.tallarel.android.fenix2.videos

import android.content.Context
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.isVisible

/**
 * Playback controls over a video: a play/pause button that drives the player, and the position
 * (with the duration once known). Once shown, the controls hide again after SHOW_TIMEOUT_MS while
 * the player plays; paused, they stay.
 */
class VideoControlView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    companion object {
        /**
         * Five seconds.
         */
        private const val SHOW_TIMEOUT_MS = 5000L
    }

    /**
     * Told of every change of the controls' visibility, with View.VISIBLE or View.GONE.
     */
    fun interface VisibilityListener {
        fun onVisibilityChange(visibility: Int)
    }

    var visibilityListener: VisibilityListener? = null

    var player: Player? = null
        set(value) {
            // The old player no longer redraws this view.
            field?.removeListener(listener)
            field = value
            value?.addListener(listener)
            update()
            scheduleHide()
        }

    private val playPause: ImageButton
    private val position: TextView
    private val duration: TextView

    private val listener = object : Player.EventListener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            update()
            scheduleHide()
        }

        // A seek changes the position without a state change, so only the times are redrawn.
        override fun onPositionDiscontinuity(reason: Int) = update()
    }

    /**
     * Held as fields so removeCallbacks cancels the very Runnables that were posted.
     */
    private val updateAction = Runnable { update() }
    private val hideAction = Runnable { hide() }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_video_control, this, true)
        playPause = findViewById(R.id.playPause)
        position = findViewById(R.id.position)
        duration = findViewById(R.id.duration)

        // The player tells the listener of the change, which redraws the button.
        playPause.setOnClickListener {
            // With no player the button does nothing.
            player?.let { it.playWhenReady = !it.playWhenReady }
        }
    }

    fun show() {
        if (!isVisible()) {
            visibility = View.VISIBLE
            // The listener hears only actual changes, not repeated show() calls.
            visibilityListener?.onVisibilityChange(visibility)
        }
        update()
        // Every show() restarts the hide countdown.
        scheduleHide()
    }

    fun hide() {
        if (isVisible()) {
            visibility = View.GONE
            visibilityListener?.onVisibilityChange(visibility)
        }
        // Hidden controls keep no redraw tick or pending hide.
        removeCallbacks(updateAction)
        removeCallbacks(hideAction)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Posted actions are dropped so none runs on a detached view.
        removeCallbacks(updateAction)
        removeCallbacks(hideAction)
    }

    private fun isPlaying(): Boolean {
        val player = player ?: return false
        // An idle or ended player counts as paused even with playWhenReady set, so the controls
        // stay.
        return player.playWhenReady &&
                player.playbackState != Player.STATE_IDLE && player.playbackState != Player.STATE_ENDED
    }

    /**
     * Redraws the button and the times, and again every second while shown and playing.
     */
    private fun update() {
        // Removed first so at most one tick is pending.
        removeCallbacks(updateAction)
        playPause.setImageResource(if (isPlaying()) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
        // Milliseconds to whole seconds: 75500 ms gives 75, shown as 1:15.
        position.text = DateUtils.formatElapsedTime((player?.currentPosition ?: 0L) / 1000)
        val total = player?.duration ?: C.TIME_UNSET
        // An unknown duration (TIME_UNSET) shows the position alone.
        if (total >= 0) {
            duration.text = DateUtils.formatElapsedTime(total / 1000)
            duration.visibility = View.VISIBLE
        } else {
            duration.visibility = View.GONE
        }
        if (isVisible() && isPlaying()) {
            // Paused or hidden, the times are not redrawn again.
            postDelayed(updateAction, 1000)
        }
    }

    private fun scheduleHide() {
        // Pausing cancels a pending hide, so paused controls stay shown.
        removeCallbacks(hideAction)
        if (isVisible() && isPlaying()) {
            postDelayed(hideAction, SHOW_TIMEOUT_MS)
        }
    }
}
