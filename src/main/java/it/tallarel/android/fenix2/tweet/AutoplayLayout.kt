/*
 * A frame view that shows a tweet's autoplay video or GIF with a thumbnail, overlays and a time
 * label, and plays it through a Toro ExoPlayerViewHelper. bindTo sizes the view, loads the
 * thumbnail and records the media URI. initialize must come after bindTo, because it builds the
 * helper from that URI; release drops the helper so that the next initialize builds a new one.
 * Player state events switch the thumbnail and overlays. While playback runs, updateTimestamp
 * reposts itself every second to show the remaining time.
 */
package it.tallarel.android.fenix2.tweet

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import im.ene.toro.ToroPlayer
import im.ene.toro.exoplayer.ExoPlayerViewHelper
import im.ene.toro.exoplayer.Playable
import im.ene.toro.media.PlaybackInfo
import im.ene.toro.media.VolumeInfo
import im.ene.toro.widget.Container
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import it.tallarel.android.fenix2.widget.AspectRatioFrameLayout
import java.util.Formatter
import java.util.Locale
import kotlin.math.max

class AutoplayLayout(context: Context, attrs: AttributeSet?) : AspectRatioFrameLayout(context, attrs) {
    private val previewBackground =
        ContextCompat.getDrawable(context, R.drawable.background_media_preview)
    /**
     * Read once, when the view is constructed, so a settings change does not affect views that
     * already exist.
     */
    private val showFullsizeMedia = FenixApp.settings.fullsizeMedia

    val playerView: PlayerView
    private val thumbnail: ImageView
    private val videoOverlay: View
    private val gifOverlay: View
    private val timestamp: TextView

    private val formatBuilder = StringBuilder()
    /**
     * Writes into formatBuilder; stringForTime empties the builder before each format, so results
     * do not pile up.
     */
    private val formatter: Formatter

    /**
     * Created lazily in initialize and set back to null in release.
     */
    private var helper: ExoPlayerViewHelper? = null

    /**
     * The last bound URI. bindTo compares against it to skip work when the same media is bound
     * again.
     */
    private var videoUri: Uri? = null
    private var clickListener: (MediaEntity, Long) -> Unit = { _, _ -> }

    fun setClickListener(listener: (MediaEntity, Long) -> Unit) {
        clickListener = listener
    }

    /**
     * True while the bound media is a GIF; GIFs never show the video overlay or the timestamp.
     */
    private var displayinGif = false

    init {
        LayoutInflater.from(context).inflate(R.layout.view_autoplay, this, true)

        playerView = findViewById(R.id.player)
        thumbnail = findViewById(R.id.thumbnail)
        videoOverlay = findViewById(R.id.video_overlay)
        gifOverlay = findViewById(R.id.gif_overlay)
        timestamp = findViewById(R.id.timestamp)

        playerView.keepScreenOn = false

        formatter = Formatter(formatBuilder, Locale.getDefault())
    }

    private val eventListener = object : Playable.DefaultEventListener() {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            super.onPlayerStateChanged(playWhenReady, playbackState)

            // READY with playWhenReady hides the thumbnail and starts the timestamp loop. READY
            // while paused shows the thumbnail and the full duration. ENDED changes nothing.
            when(playbackState) {
                Player.STATE_IDLE -> {
                    showThumbnail()

                    if (!displayinGif) {
                        videoOverlay.visibility = View.VISIBLE
                    }
                }
                Player.STATE_BUFFERING -> {
                    showThumbnail()

                    videoOverlay.visibility = View.GONE
                }
                Player.STATE_READY -> {
                    if (playWhenReady) {
                        hideThumbnail()

                        videoOverlay.visibility = View.GONE

                        if (!displayinGif) {
                            // handler is null while the view is detached, and in that case the
                            // loop does not start.
                            handler?.postDelayed({updateTimestamp()}, 1000)
                        }
                    } else {
                        showThumbnail()

                        if (!displayinGif) {
                            videoOverlay.visibility = View.VISIBLE
                            if (playerView.player != null) {
                                timestamp.text = stringForTime(playerView.player.duration)
                            }
                        }
                    }
                }
                Player.STATE_ENDED -> {

                }
            }
        }
    }

    private val toroListener = object : ToroPlayer.EventListener {
        override fun onBuffering() {}

        override fun onPlaying() {
            playerView.keepScreenOn = false
        }

        override fun onPaused() {}

        override fun onCompleted() {}

        override fun onFirstFrameRendered() {}

    }

    private fun hideThumbnail() {
        // Fades to 0.6 alpha over 150 ms, then hides the thumbnail and restores alpha 1, so the
        // next showThumbnail shows it fully opaque.
        thumbnail.animate()
            .alpha(0.6f)
            .setDuration(150)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    thumbnail.visibility = View.GONE
                    thumbnail.alpha = 1f
                }
            })
    }

    private fun showThumbnail() {
        thumbnail.clearAnimation()
        thumbnail.visibility = View.VISIBLE
    }

    private fun stringForTime(timeMs: Long): String {
        // Rounds to the nearest second and treats C.TIME_UNSET as zero. For example, 65,499 ms
        // gives 65 s, shown as "01:05", and 3,725,400 ms gives 3725 s, shown as "1:02:05".
        var totalSeconds = ((if (timeMs == C.TIME_UNSET) 0L else timeMs) + 500) / 1000
        val seconds = totalSeconds % 60
        val minutes = totalSeconds / 60 % 60
        val hours = totalSeconds / 3600

        formatBuilder.setLength(0)
        return if (hours > 0)
            formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
        else
            formatter.format("%02d:%02d", minutes, seconds).toString()
    }

    /**
     * Shows the remaining time rather than the elapsed time. It reschedules itself only while the
     * player is READY and set to play, so the loop stops on pause or buffering.
     */
    fun updateTimestamp() {
        if (playerView.player == null) {
            return
        }

        var remaining = playerView.player.duration - playerView.player.currentPosition
        timestamp.text = stringForTime(remaining)

        if (playerView.player.playbackState == Player.STATE_READY && playerView.player.playWhenReady) {
            handler?.postDelayed({updateTimestamp()}, 1000)
        }
    }

    private fun updateTimestampVisibility() {
        // In zoom mode the video is cropped, and GIFs have no meaningful length, so the label is
        // hidden in both cases.
        if (playerView.resizeMode == com.google.android.exoplayer2.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM || displayinGif) {
            timestamp.visibility = View.GONE
        } else {
            timestamp.visibility = View.VISIBLE
        }
    }

    fun bindTo(tweet: Tweet) {
        val video = tweet.autoplayMedia()
        if (video == null) {
            visibility = View.GONE
            return
        } else {
            visibility = View.VISIBLE
        }

        // If the media has no autoplay variant, videoUri keeps its previous value and binding
        // continues.
        video.autoplayVariant?.let {
            val uri = Uri.parse(it.url)

            // Rebinding the same URI returns before the overlay, aspect ratio and click listener
            // are touched, and the existing setup stays in place.
            if (uri == videoUri) {
                return
            }

            videoUri = uri
        }

        if (video is MediaEntity.Gif) {
            displayinGif = true
            videoOverlay.visibility = View.GONE
            gifOverlay.visibility = View.VISIBLE
        } else {
            displayinGif = false
            videoOverlay.visibility = View.VISIBLE
            gifOverlay.visibility = View.GONE
            timestamp.text = stringForTime(video.duration)
        }
        updateTimestampVisibility()

        // Passes the current playback position so the receiver can continue from that point. The
        // position is 0 when no player is attached.
        setOnClickListener {
            val position = playerView.player?.currentPosition ?: 0L
            clickListener(video, position)
        }

        // Uses the real aspect ratio, but never narrower than square. For example, a 4:5 video
        // gives 0.8, which is clamped to 1, while a 16:9 video keeps about 1.78.
        if (showFullsizeMedia && video.aspectRatioHeight > 0 && video.aspectRatioWidth > 0) {
            setAspectRatio(max(video.aspectRatioWidth.toFloat() / video.aspectRatioHeight, 1f))
            playerView.resizeMode = com.google.android.exoplayer2.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT

            Glide.with(context)
                .load(video.thumbUrl)
                .placeholder(previewBackground)
                .fitCenter()
                .into(thumbnail)
        } else {
            // Without full-size media or a known ratio, the view uses a fixed 16:9 frame and crops
            // both the video and the thumbnail to fill it.
            setAspectRatio(16f/9)
            playerView.resizeMode = com.google.android.exoplayer2.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM

            Glide.with(context)
                .load(video.thumbUrl)
                .placeholder(previewBackground)
                .centerCrop()
                .into(thumbnail)
        }
    }

    fun getCurrentPlaybackInfo(): PlaybackInfo {
        // Before initialize, or after release, this returns a fresh default PlaybackInfo.
        return helper?.latestPlaybackInfo ?: PlaybackInfo()
    }

    fun initialize(toroPlayer: ToroPlayer, container: Container, playbackInfo: PlaybackInfo) {
        if (helper == null) {
            // Relies on bindTo having set videoUri; otherwise the !! throws. Later calls reuse
            // this helper and its listeners.
            helper = ExoPlayerViewHelper(toroPlayer, videoUri!!, null, FenixApp.autoplayConfig)
            helper!!.addEventListener(eventListener)
            helper?.addPlayerEventListener(toroListener)
        }
        // Every initialize forces muted playback, whatever volume the passed info carried.
        playbackInfo.volumeInfo = VolumeInfo(true, 0f) // muted video
        helper!!.initialize(container, playbackInfo)
    }

    fun isPlaying(): Boolean {
        return helper?.isPlaying ?: false
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Re-applies the timestamp visibility rule whenever the layout size changes.
        updateTimestampVisibility()
    }

    fun pause() {
        helper?.pause()
    }

    fun play() {
        helper?.play()
    }

    fun release() {
        // Listeners are detached before the helper is released.
        helper?.removePlayerEventListener(toroListener)
        helper?.removeEventListener(eventListener)
        helper?.release()
        // Clearing the helper makes isPlaying return false and the play and pause calls do nothing
        // until the next initialize.
        helper = null
    }
}
