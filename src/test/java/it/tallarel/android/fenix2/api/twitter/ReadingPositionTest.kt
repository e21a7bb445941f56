/*
 * With reading-position sync switched on in SyncSettingsActivity, pausing MainActivity starts
 * TweetMarkerService, which sends the Timeline's last-read id to the marker host and records it as
 * the column's lastMarkedId.
 */
package it.tallarel.android.fenix2.api.twitter

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.Screen
import it.tallarel.android.fenix2.StandIn
import it.tallarel.android.fenix2.columns.MainActivity
import it.tallarel.android.fenix2.settings.SyncSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReadingPositionTest {

    @Before
    fun setUp() {
        StandIn.reset()
    }

    @Test
    fun withSyncOnLeavingTheColumnsStoresTheReadingPositionOnTheMarkerHost() {
        val alice = StandIn.signIn("alice")
        val timeline = StandIn.updateTimeline(alice)
        // updateTimeline leaves a last-read id behind; the !! fails the test if it does not.
        val read = FenixApp.database.columnStore.getLastReadId(timeline)!!
        val settings = Robolectric.buildActivity(SyncSettingsActivity::class.java).setup().get()
        Screen.click(settings.window.decorView, "Sync reading position")

        Robolectric.buildActivity(MainActivity::class.java).setup().pause()
        // Robolectric records a started service instead of running it, so the intent is taken and
        // handled here.
        val upload = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        Robolectric.buildIntentService(TweetMarkerService::class.java, upload).handleIntent()

        // The host and the local column must both hold the same id.
        assertEquals(read, StandIn.server.outsideHosts().readingPosition("alice", "timeline"))
        assertEquals(read, FenixApp.database.columnStore.getImmediate(alice.id).first { it.id == timeline.id }.lastMarkedId)
    }
}
