package it.tallarel.android.fenix2.api.twitter

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.StandIn
import it.tallarel.android.fenix2.columns.MainActivity
import it.tallarel.android.fenix2.columns.updater.ColumnUpdater
import it.tallarel.android.fenix2.data.model.Column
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
        val timeline = FenixApp.database.columnStore.getImmediate(alice.id).first { it.type == Column.Type.TIMELINE }
        ColumnUpdater.create(timeline, FenixApp.api.twitterClient(alice), FenixApp.database.tweetStore,
                FenixApp.database.userStore, FenixApp.database.filters).update(true)
        val read = FenixApp.database.columnStore.getLastReadId(timeline)!!
        val settings = Robolectric.buildActivity(SyncSettingsActivity::class.java).setup().get()
        click(settings.window.decorView, "Sync reading position")

        Robolectric.buildActivity(MainActivity::class.java).setup().pause()
        val upload = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        Robolectric.buildIntentService(TweetMarkerService::class.java, upload).handleIntent()

        assertEquals(read, StandIn.server.outsideHosts().readingPosition("alice", "timeline"))
        assertEquals(read, FenixApp.database.columnStore.getImmediate(alice.id).first { it.id == timeline.id }.lastMarkedId)
    }

    /** Taps the settings row that holds the label. */
    private fun click(root: View, label: String) {
        fun find(view: View): View? = when {
            view is TextView && view.text.toString() == label -> view
            view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it)) }.firstOrNull()
            else -> null
        }
        var row = find(root)!!
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
    }
}
