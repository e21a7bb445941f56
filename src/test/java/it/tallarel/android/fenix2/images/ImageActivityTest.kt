/*
 * Checks that tapping the middle picture of a three-picture tweet opens ImageActivity at that
 * picture, and that its title follows the pager. Bob uploads three 60x40 PNG files written to the
 * cache directory and posts one status carrying all three media ids. Alice's main screen is then
 * pulled to refresh until an ImageLayout appears.
 */
package it.tallarel.android.fenix2.images

import androidx.viewpager.widget.ViewPager
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.Screen
import it.tallarel.android.fenix2.StandIn
import it.tallarel.android.fenix2.columns.MainActivity
import it.tallarel.android.fenix2.tweet.ImageLayout
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import twitter4j.StatusUpdate
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ImageActivityTest {

    @Before
    fun setUp() {
        StandIn.reset()
    }

    @Test
    fun aPictureOfAThreePictureTweetOpensThePagerAtIt() {
        StandIn.signIn("alice")
        val bob = FenixApp.api.twitterClient(StandIn.account("bob"))
        // Each upload returns a media id, and the order 1..3 fixes the order in which the tweet
        // lists them.
        val ids = (1..3).map { i ->
            val file = File(RuntimeEnvironment.getApplication().cacheDir, "photo$i.png")
            ImageIO.write(BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", file)
            bob.uploadMedia(file)
        }
        bob.updateStatus(StatusUpdate("Three views of the river").apply { setMediaIds(*ids.toLongArray()) })
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screen.pullToRefresh(main.window.decorView)
        StandIn.idleUntil { Screen.find(main.window.decorView, ImageLayout::class.java) != null }

        // Child index 1 is the second of three pictures, hence the expected title 2 of 3.
        Screen.find(main.window.decorView, ImageLayout::class.java)!!.getChildAt(1).performClick()
        val images = Robolectric.buildActivity(ImageActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The condition already holds; the test relies on this call letting queued work run so the
        // title is set before it is read.
        StandIn.idleUntil { true }
        assertEquals("2 of 3", images.title.toString())
        // Page index 2 is the last page, and the title counts from 1, so it reads 3 of 3.
        images.findViewById<ViewPager>(R.id.viewPager).currentItem = 2
        assertEquals("3 of 3", images.title.toString())
    }
}
