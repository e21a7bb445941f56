/*
 * Checks that a tweet with a Flickr photo link shows the photo in MainActivity. carol posts a link
 * to the first photo the server's outside hosts offer, and alice's timeline is fetched. The test
 * waits for an ImageLayout, then for its ImageView to hold Glide's TransitionDrawable. Last, it
 * looks among the requests the outside hosts served for a GET of that photo in the _b size.
 */
package it.tallarel.android.fenix2.tweet.entities

import android.graphics.drawable.TransitionDrawable
import android.widget.ImageView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.Screen
import it.tallarel.android.fenix2.StandIn
import it.tallarel.android.fenix2.columns.MainActivity
import it.tallarel.android.fenix2.tweet.ImageLayout
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import twitter4j.StatusUpdate

@RunWith(RobolectricTestRunner::class)
class FlickrTest {

    @Before
    fun setUp() {
        StandIn.reset()
    }

    @Test
    fun aFlickrPhotoLinkShowsThePhoto() {
        val alice = StandIn.signIn("alice")
        // The id of a photo the server's outside hosts know, used in the link below.
        val photo = StandIn.server.outsideHosts().flickrPhotos().first()
        FenixApp.api.twitterClient(StandIn.account("carol")).updateStatus(StatusUpdate("Dawn https://www.flickr.com/photos/carol/$photo"))
        StandIn.updateTimeline(alice)

        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView

        // Waits until a row with an image layout is on screen.
        StandIn.idleUntil { Screen.find(root, ImageLayout::class.java) != null }
        // The ImageView is searched for only inside that ImageLayout.
        val image = Screen.find(Screen.find(root, ImageLayout::class.java)!!, ImageView::class.java)!!
        // Glide fades from the placeholder to the picture once it has it.
        StandIn.idleUntil { image.drawable is TransitionDrawable }
        // The first size over 1000 pixels wide, as the Flickr host lists it.
        assertTrue(StandIn.server.outsideHosts().served().any { it.matches(Regex("GET live.staticflickr.com/\\d+/${photo}_\\w+_b.jpg")) })
    }
}
