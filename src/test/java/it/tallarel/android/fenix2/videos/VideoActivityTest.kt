/*
 * Plays a short uploaded video as alice. bob posts a four-second clip built by mp4, MainActivity
 * shows it in an AutoplayLayout, and the row's timestamp counts down while the clip autoplays.
 * Tapping the row passes the position reached to VideoActivity as startPosition. The test then
 * checks that the player there sits at that position and plays once started. mp4 writes only the
 * boxes that give the file a length and a track size.
 */
package it.tallarel.android.fenix2.videos

import android.os.Looper
import android.widget.TextView
import com.google.android.exoplayer2.Player
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.Screen
import it.tallarel.android.fenix2.StandIn
import it.tallarel.android.fenix2.columns.MainActivity
import it.tallarel.android.fenix2.tweet.AutoplayLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import twitter4j.StatusUpdate
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoActivityTest {

    @Before
    fun setUp() {
        StandIn.reset()
    }

    @Test
    fun anAutoplayingVideoCountsDownAndOpensWhereItWas() {
        StandIn.signIn("alice")
        val bob = FenixApp.api.twitterClient(StandIn.account("bob"))
        // 4000 ms, so the row first shows 00:04.
        val clip = File(RuntimeEnvironment.getApplication().cacheDir, "clip.mp4").apply { writeBytes(mp4(4000)) }
        // The upload returns the media id that is attached to the status.
        bob.updateStatus(StatusUpdate("Four seconds of river").apply { setMediaIds(bob.uploadVideo(clip)) })
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screen.pullToRefresh(main.window.decorView)
        StandIn.idleUntil { Screen.find(main.window.decorView, AutoplayLayout::class.java) != null }
        val row = Screen.find(main.window.decorView, AutoplayLayout::class.java)!!
        val timestamp = row.findViewById<TextView>(R.id.timestamp)
        assertEquals("00:04", timestamp.text.toString())

        // The clock is advanced only once the player is ready and set to play.
        StandIn.idleUntil { row.playerView.player?.run { playWhenReady && playbackState == Player.STATE_READY } == true }
        // Moves the main looper's clock on by one second, so the countdown reaches 00:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("00:03", timestamp.text.toString())

        // The row hands on the position it reached; the player starts there.
        val reached = row.playerView.player.currentPosition
        row.performClick()
        val intent = shadowOf(main).nextStartedActivity
        // -1 marks a missing extra.
        val position = intent.getLongExtra("startPosition", -1)
        // Only created here, so the position is checked before start.
        val video = Robolectric.buildActivity(VideoActivity::class.java, intent).create()
        val player = video.get().findViewById<VideoPlayerView>(R.id.video).player!!
        assertEquals(position, player.currentPosition)
        video.start()
        // A second has played, so reached is at least 1000, and the position handed on is no less
        // than reached.
        assertTrue(player.playWhenReady && reached >= 1000 && position >= reached)
    }

    /** A minimal MP4: ftyp, and moov with the movie header (length) and one track header (size). */
    private fun mp4(durationMs: Int): ByteArray {
        // ByteBuffer writes big-endian, four bytes per int.
        fun ints(vararg values: Int) = ByteBuffer.allocate(4 * values.size).apply { values.forEach { putInt(it) } }.array()
        // A box is its 4-byte size, which counts these 8 header bytes, then its type and body; for
        // example, tkhd's body is 40 + 36 + 8 = 84 bytes, so its size field is 92 and trak's is
        // 100.
        fun box(type: String, vararg body: ByteArray) = ints(8 + body.sumOf { it.size }) + type.toByteArray() + body.reduce(ByteArray::plus)
        val matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
        // durationMs goes into both the movie header and the track header.
        val mvhd = box("mvhd", ints(0, 0, 0, 1000, durationMs, 0x10000), byteArrayOf(1, 0), ByteArray(10), matrix, ByteArray(24), ints(2))
        val tkhd = box("tkhd", ints(7, 0, 0, 1, 0, durationMs, 0, 0, 0, 0), matrix, ints(320 shl 16, 180 shl 16))
        // ftyp comes first, then moov holding mvhd and the trak.
        return box("ftyp", "isom".toByteArray(), ints(0x200), "isom".toByteArray()) + box("moov", mvhd, box("trak", tkhd))
    }
}
