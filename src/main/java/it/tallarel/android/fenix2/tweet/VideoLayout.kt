/*
 * Shows a preview of the first GIF, video, Vine or YouTube entity of a tweet, or hides itself if
 * the tweet has none. bindTo loads the thumbnail with Glide, picks the overlay icon, decides on
 * the GIF badge and duration label, and sets the frame's aspect ratio. It then wires clicks to the
 * listeners stored through the setters. Those listeners are read at click time, so they can be set
 * before or after binding. onSizeChanged hides the badge and duration again when the view is
 * narrower than 300 pixels.
 */
package it.tallarel.android.fenix2.tweet

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.tweet.entities.VineLoader
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.widget.AspectRatioFrameLayout

import java.util.Formatter
import java.util.Locale

class VideoLayout(context: Context, attrs: AttributeSet?) : AspectRatioFrameLayout(context, attrs) {

    private val thumbnail: ImageView
    private val overlayIcon: ImageView
    private val gifOverlay: View
    private val timestamp: TextView

    /**
     * The formatter writes into this shared builder, so stringForTime clears the builder before
     * each use.
     */
    private val formatBuilder: StringBuilder = StringBuilder()
    private val formatter: Formatter = Formatter(formatBuilder, Locale.getDefault())
    private val previewBackground = ContextCompat.getDrawable(context, R.drawable.background_media_preview)
    /**
     * The setting is read once per view, so a change only affects views created afterwards.
     */
    private val showFullsizeMedia = FenixApp.settings.fullsizeMedia

    init {
        LayoutInflater.from(context).inflate(R.layout.view_video_layout, this, true)

        thumbnail = findViewById(R.id.thumbnail)
        overlayIcon = findViewById(R.id.video_overlay)
        gifOverlay = findViewById(R.id.gif_overlay)
        timestamp = findViewById(R.id.timestamp)
    }

    private var clickListener: (MediaEntity) -> Unit = {}
    private var longClickListener: (MediaEntity) -> Unit = {}

    fun setClickListener(listener: (MediaEntity) -> Unit) {
        clickListener = listener
    }

    fun setLongClickListener(listener: (MediaEntity) -> Unit) {
        longClickListener = listener
    }

    private fun stringForTime(timeMs: Long): String {
        // Long.MIN_VALUE + 1 marks an unset time
        var totalSeconds = (if (timeMs == Long.MIN_VALUE + 1) 0L else timeMs + 500) / 1000
        val seconds = totalSeconds % 60
        totalSeconds /= 60
        val minutes = totalSeconds % 60
        val hours = totalSeconds / 60

        formatBuilder.setLength(0)
        return if (hours > 0) {
            formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
        } else formatter.format("%02d:%02d", minutes, seconds).toString()
    }

    fun bindTo(tweet: Tweet) {
        // Only the first playable entity is shown, even if the tweet carries several.
        val entity = tweet.mediaEntities?.firstOrNull {
            it is MediaEntity.Gif || it is MediaEntity.Video || it is MediaEntity.Vine || it is MediaEntity.Youtube
        }

        if (entity == null) {
            visibility = View.GONE
            return
        } else {
            visibility = View.VISIBLE
        }

        val glide = Glide.with(context)
        val isVine = entity is MediaEntity.Vine

        if (isVine) {
            // Vine thumbnails go through VineLoader and are always center-cropped, whatever the
            // full-size setting says.
            glide.using(VineLoader()).load(entity.thumbUrl)
                    .placeholder(previewBackground).centerCrop().into(thumbnail)
        } else {
            if (showFullsizeMedia) {
                // fitCenter shows the whole image when full-size media is on, while centerCrop
                // fills the frame.
                glide.load(entity.thumbUrl).placeholder(previewBackground).fitCenter().into(thumbnail)
            } else {
                glide.load(entity.thumbUrl).placeholder(previewBackground).centerCrop().into(thumbnail)
            }
        }

        overlayIcon.setImageResource(if (isVine || entity is MediaEntity.Gif || entity is MediaEntity.Video) {
            R.drawable.ic_play
        } else if (entity is MediaEntity.Youtube) {
            R.drawable.ic_youtube
        } else {
            R.drawable.ic_play
        })

        // A width of 0 means the view has not been laid out yet, so it does not force the smaller
        // layout. Any width from 1 to 300 hides the GIF badge and the duration.
        val forceMediumQuality = width in 1..300

        if (entity is MediaEntity.Gif && !forceMediumQuality) {
            gifOverlay.visibility = View.VISIBLE
        } else {
            gifOverlay.visibility = View.GONE
        }

        timestamp.visibility = View.GONE

        var aspect = 16.0f / 9.0f

        if (entity is MediaEntity.Video) {
            if (entity.duration > 0 && !forceMediumQuality) {
                timestamp.visibility = View.VISIBLE
                timestamp.text = stringForTime(entity.duration)
            }

            if (showFullsizeMedia && entity.aspectRatioHeight > 0 && entity.aspectRatioWidth > 0) {
                // A portrait 9:16 video gives 0.5625 here, which the clamp below raises to 1.0.
                aspect = (entity.aspectRatioWidth / entity.aspectRatioHeight.toFloat())
            }
        }

        // Clamping to at least 1.0 keeps the frame from ever being taller than it is wide. The
        // 16:9 default gives about 1.78.
        setAspectRatio(Math.max(aspect, 1.0f))

        setOnClickListener {
            clickListener(entity)
        }

        setOnLongClickListener {
            longClickListener(entity)
            // Returning true consumes the long press, so a normal click does not also fire.
            true
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // This runs after every resize, so a badge or duration made visible during binding is
        // hidden once the view turns out to be narrow.
        if (width < 300) {
            timestamp.gone()
            gifOverlay.gone()
        }
    }
}
