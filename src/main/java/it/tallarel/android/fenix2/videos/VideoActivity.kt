/*
 * Plays a tweet video full-screen in a looping ExoPlayer, taking either a single video entity or
 * the first video of a tweet from the intent extras. The companion start methods build those
 * intents. onCreate picks one variant, builds the player and its media source, and may seek to a
 * passed start position. onStart and onStop toggle playback and audio focus, and onDestroy
 * releases the player. The chosen variant is also used by the save and view-on-web menu actions.
 */
package it.tallarel.android.fenix2.videos

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.tweet.entities.MediaEntityDownloader
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import it.tallarel.android.fenix2.util.launchUrl
import timber.log.Timber

class VideoActivity : AppCompatActivity() {
    private var player: SimpleExoPlayer? = null
    private lateinit var videoVariant: MediaEntity.Video.Variant
    private val mediaEntityDownloader = MediaEntityDownloader(this)
    /**
     * Empty listener, so focus changes are ignored; it only serves as the key for requesting and
     * abandoning focus.
     */
    private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { }

    // Picks the highest-bitrate mp4 variant below 1 Mbps
    private fun getVariant(intent: Intent) = when {
        // An "entity" extra wins over "tweet" when both are present; with neither, or with no mp4
        // under the limit, the result is null (e.g. 832000 kept, 2176000 dropped).
        intent.hasExtra("entity") -> intent.getParcelableExtra<MediaEntity.Video>("entity")!!.variants
        intent.hasExtra("tweet") -> intent
            .getParcelableExtra<Tweet>("tweet")!!
            .mediaEntities
            ?.filterIsInstance<MediaEntity.Video>()
            ?.firstOrNull()?.variants
        else -> null
    }?.filter { it.contentType == "video/mp4" && it.bitrate < 1000000 }
        ?.sortedByDescending { it.bitrate }
        ?.firstOrNull()

    /**
     * Reads only the "entity" extra; a tweet-started intent yields null here, so it counts as not
     * a GIF.
     */
    private fun isGif(intent: Intent) = intent.getParcelableExtra<MediaEntity.Video>("entity") is MediaEntity.Gif

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        title = ""
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Without a usable variant the activity finishes before any player exists, so the later
        // null-safe player calls do nothing.
        videoVariant = getVariant(intent) ?: run {
            finish()
            return
        }

        player = ExoPlayerFactory.newSimpleInstance(this).apply {
            // Repeat-all makes every video, not only GIFs, loop.
            repeatMode = Player.REPEAT_MODE_ALL
            addListener(object : Player.EventListener {
                override fun onPlayerError(error: ExoPlaybackException?) {
                    Timber.e(error, "PLAYER ERROR")
                }
            })
        }
        val decorView = window.decorView
        findViewById<VideoPlayerView>(R.id.video).keepScreenOn = true
        findViewById<VideoPlayerView>(R.id.video).player = player
        // Toolbar and status bar follow the controller: both shown while controls are visible,
        // hidden (full-screen flag) otherwise.
        findViewById<VideoPlayerView>(R.id.video).setControllerVisibilityListener(VideoControlView.VisibilityListener { visibility ->
            if (visibility == View.VISIBLE) {
                supportActionBar?.show()
                decorView.systemUiVisibility = 0
            } else {
                supportActionBar?.hide()
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
            }
        })

        val dataSourceFactory = DefaultDataSourceFactory(this, Util.getUserAgent(this, "Fenix2"))
        val videoSource = ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(videoVariant.url))
        // Prepares with resetState true; the optional seek is applied after preparation.
        player?.prepare(videoSource, false, true)
        // Only the entity overload of start puts this extra, and only for a non-null position.
        if (intent.hasExtra("startPosition"))
            player?.seekTo(intent.getLongExtra("startPosition", 0L))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.activity_video, menu)
        return true
    }

    override fun onDestroy() {
        player?.release()
        super.onDestroy()
    }

    /**
     * Save and view-on-web don't return early, so they still fall through to the superclass call.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.action_save_video -> mediaEntityDownloader.save(videoVariant)
            R.id.action_view_on_web -> launchUrl(videoVariant.url)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        // GIFs play without requesting focus, so they don't interrupt other audio; onStop abandons
        // focus either way.
        if (!isGif(intent))
            (getSystemService(AUDIO_SERVICE) as AudioManager).requestAudioFocus(
                audioFocusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
        // Playback runs only between onStart and onStop; stopping pauses without releasing,
        // keeping the position.
        player?.playWhenReady = true
    }

    override fun onStop() {
        super.onStop()
        player?.playWhenReady = false
        (getSystemService(AUDIO_SERVICE) as AudioManager).abandonAudioFocus(audioFocusListener)
    }

    companion object {
        fun start(context: Context, tweet: Tweet) {
            context.startActivity(Intent(context, VideoActivity::class.java)
                .putExtra("tweet", tweet))
        }

        fun start(context: Context, mediaEntity: MediaEntity.Video, startPosition: Long? = null) {
            context.startActivity(Intent(context, VideoActivity::class.java)
                .putExtra("entity", mediaEntity)
                .apply { if (startPosition != null) putExtra("startPosition", startPosition) })
        }
    }
}
