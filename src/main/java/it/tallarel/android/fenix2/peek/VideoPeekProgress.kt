/*
 * Draws a horizontal bar whose length follows an ExoPlayer's playback position. setPlayer moves
 * one listener from the old player to the new one. Every player event, and a Runnable the view
 * reposts itself, calls updateProgress, which scales the position to the view width and
 * invalidates. Polling continues while the state is neither idle nor ended, and stops once either
 * is reached or no player is set.
 */
package it.tallarel.android.fenix2.peek

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.getColor

class VideoPeekProgress : View
{
    private val progressPaint = Paint()

    // Bar length in pixels, not a fraction of the duration.
    private var progress: Float = 0.toFloat()
    private var player: ExoPlayer? = null

    private val listener = object : Player.EventListener
    {
        override fun onLoadingChanged(isLoading: Boolean) = updateProgress()

        override fun onPlayerError(error: ExoPlaybackException?) = updateProgress()

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) = updateProgress()

        override fun onPositionDiscontinuity(reason: Int) = updateProgress()

        override fun onTimelineChanged(timeline: Timeline?, manifest: Any?, reason: Int) = updateProgress()
    }

    // Kept as a single instance so that removeCallbacks cancels exactly the pending post.
    private val updateProgressAction = Runnable { updateProgress() }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)
    {
        progressPaint.color = getColor(context, R.attr.colorAccent)
        progressPaint.style = Paint.Style.FILL
    }

    private fun setProgress(total: Long, progress: Long)
    {
        // The duration is zero or less before media is prepared. Returning here avoids a division
        // by zero and keeps the last drawn length.
        if (total <= 0) return
        // For example, a position of 2500 ms out of 10000 ms on a 400 px view gives a 100 px bar.
        this.progress = progress * this.width.toFloat() / total
        this.invalidate()
    }

    private fun updateProgress()
    {
        val duration = if (player != null) player!!.duration else 0L
        val position = if (player != null) player!!.currentPosition else 0L

        setProgress(duration, position)

        // Remove scheduled updates.
        this.removeCallbacks(updateProgressAction)
        // Default poll interval while buffering or paused.
        var delayMs: Long = 800

        val state = if (player == null) Player.STATE_IDLE else player!!.playbackState
        if (state != Player.STATE_IDLE && state != Player.STATE_ENDED)
        {
            if (player != null && player!!.playWhenReady && state == Player.STATE_READY)
            {
                // While playing, the next update is aimed at the next multiple of 800 ms of
                // position. At 1500 ms the delay is 800 - 700 = 100; that is under 200, so it
                // becomes 900 and lands at 2400 ms.
                delayMs = 800 - position % 800
                if (delayMs < 200)
                {
                    delayMs += 800
                }
            }

            this.postDelayed(updateProgressAction, delayMs)
        }
    }

    override fun onDraw(canvas: Canvas?)
    {
        canvas?.drawRect(0f, 0f, this.progress, this.width.toFloat(), this.progressPaint)
    }

    fun setPlayer(player: ExoPlayer?)
    {
        // The listener is removed from the previous player first, so that player's events no
        // longer redraw this bar.
        if (this@VideoPeekProgress.player != null) this@VideoPeekProgress.player!!.removeListener(this.listener)
        this@VideoPeekProgress.player = player
        if (player != null) this@VideoPeekProgress.player!!.addListener(this.listener)
        // Redraws at once for the new player, and starts or stops polling to match its state.
        this.updateProgress()
    }
}
