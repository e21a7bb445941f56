/*
 * Posts a tweet with a link as alice and updates her timeline. It then checks that MainActivity
 * renders a WebPreviewLayout holding the card's title and host, and that the card's image is
 * requested under the posted tweet's id.
 */
package it.tallarel.android.fenix2.link_preview

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.Screen
import it.tallarel.android.fenix2.StandIn
import it.tallarel.android.fenix2.columns.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import twitter4j.StatusUpdate

@RunWith(RobolectricTestRunner::class)
class WebPreviewTest {

    @Before
    fun setUp() {
        StandIn.reset()
    }

    @Test
    fun aTweetWithALinkShowsTheCardOfTheLink() {
        val alice = StandIn.signIn("alice")
        // The id of the posted status names the card image whose request is awaited at the end.
        val posted = FenixApp.api.twitterClient(alice).updateStatus(StatusUpdate("Worth a read: https://example.org/faster-builds"))
        StandIn.updateTimeline(alice)

        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView

        StandIn.idleUntil { "Faster builds" in Screen.texts(root) }
        val preview = Screen.find(root, WebPreviewLayout::class.java)!!
        // The preview's own texts in view order: the title, then the bare host with the scheme and
        // path dropped.
        assertEquals(listOf("Faster builds", "example.org"), Screen.texts(preview))
        // Its picture, as the card names it, is fetched from the stand-in.
        StandIn.idleUntil { "GET pbs.twimg.com/card_img/${posted.id}.png" in StandIn.server.outsideHosts().served() }
    }
}
