/*
 * Plays a tweet's video in a peek popup using a SimpleExoPlayer that starts on its own and loops.
 * A player is built after inflation and built again on attach if a detach has released it; each
 * new player is handed to the PeekVideoPlayerView child. peek picks a video variant and prepares
 * the current player with it. If no player exists at that moment, the call does nothing.
 */
package it.tallarel.android.fenix2.peek

import android.content.Context
import android.net.Uri
import android.util.AttributeSet

import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity

class VideoPeekView(context: Context, attrs: AttributeSet?) : PeekView(context, attrs)
{
    private var player: SimpleExoPlayer? = null
    private val dataSourceFactory: DefaultDataSourceFactory

    init
    {
        // Built once and reused for every peek. Its user agent is made from the context and the
        // given app name.
        dataSourceFactory = DefaultDataSourceFactory(context,
                                                     Util.getUserAgent(context, "Fenix2"))
    }

    override fun clear(): Boolean = false

    override fun onAttachedToWindow()
    {
        super.onAttachedToWindow()
        // onFinishInflate has already made a player, so one is rebuilt here only after a detach
        // has released it.
        if (player == null)
        {
            createPlayer()
        }
    }

    override fun onDetachedFromWindow()
    {
        super.onDetachedFromWindow()
        // Playback stops when detached and the player is released; it is made again on reattach.
        player?.stop()
        player?.release()
        player = null
    }

    override fun onFinishInflate()
    {
        super.onFinishInflate()
        createPlayer()
    }

    private fun createPlayer()
    {
        player = ExoPlayerFactory.newSimpleInstance(this.context)
        player?.playWhenReady = true
        player?.repeatMode = Player.REPEAT_MODE_ALL
        findViewById<PeekVideoPlayerView>(R.id.video).setPlayer(player)
    }

    override fun onMove(x: Int, y: Int) = Unit

    fun peek(entity: MediaEntity.Video, tweet: Tweet?)
    {
        // Picks the first MP4 variant whose bitrate is under 1000000, and otherwise falls back to
        // the first variant. Because of that fallback, the variants list must not be empty.
        val variant = (entity.variants.find { it.contentType == "video/mp4" && it.bitrate < 1000000 }
                       ?: entity.variants[0])

        val mediaSource = ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(variant.url))

        // playWhenReady was set when the player was created, so playback starts as soon as the
        // prepared source is ready.
        player?.prepare(mediaSource)
    }
}
