/*
 * Follows a keyword mute filter through its life. Alice's stored timeline first holds a #kotlin
 * tweet. The filter is added through the drawer and FiltersActivity's dialog, and the ApplyFilter
 * service is started by hand to clean the stored tweets. A fresh timeline update then shows that
 * new matching tweets are kept out, and deleting the filter from the list empties the filter
 * table. The keyword is typed as KOTLIN while the tweets say #kotlin and Kotlin, so the assertions
 * only pass if matching ignores case.
 */
package it.tallarel.android.fenix2.filters

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.Screen
import it.tallarel.android.fenix2.StandIn
import it.tallarel.android.fenix2.columns.MainActivity
import it.tallarel.android.fenix2.data.store.ApplyFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import twitter4j.StatusUpdate
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class FiltersActivityTest {

    @Before
    fun setUp() {
        StandIn.reset()
    }

    @Test
    fun aKeywordFilterMutesStoredAndNewTweetsUntilDeleted() {
        val alice = StandIn.signIn("alice")
        val timeline = StandIn.updateTimeline(alice)
        // Re-reads the timeline column's stored texts on every call, so each later check sees the
        // database as it is then.
        val stored = { FenixApp.database.tweetStore.getImmediate(timeline).map { it.text } }
        // Precondition: without a #kotlin tweet stored here, the later none check would pass
        // without the filter doing anything.
        assertTrue(stored().any { "#kotlin" in it })

        // The drawer's Mute filters, then the add button and its dialog.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The drawer opens without animation (false) so its items can be found at once.
        main.findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(GravityCompat.START, false)
        StandIn.idleUntil { "Mute filters" in Screen.texts(main.findViewById(R.id.navigationView)) }
        Screen.click(main.findViewById(R.id.navigationView), "Mute filters")
        // Advances the main looper by one second so that work the click posted, with up to that
        // delay, runs before nextStartedActivity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val screen = Robolectric.buildActivity(FiltersActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        screen.findViewById<View>(R.id.addFilter).performClick()
        StandIn.idleUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.keywords)!!.setText("KOTLIN")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StandIn.idleUntil { "KOTLIN" in Screen.texts(screen.window.decorView) }

        // The filter is applied to the stored tweets in the background, as Android runs the service.
        val app = RuntimeEnvironment.getApplication()
        // Saving the filter queues ApplyFilter as a started service, which Robolectric does not
        // run by itself; the test builds it from that intent and delivers one start command with
        // flags 0 and start id 1.
        Robolectric.buildService(ApplyFilter::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        StandIn.idleUntil { stored().none { "#kotlin" in it } }
        // Guards against the filter having emptied the whole column rather than removing only the
        // matching tweets.
        assertTrue(stored().isNotEmpty())
        FenixApp.api.twitterClient(StandIn.account("bob")).apply {
            updateStatus(StatusUpdate("Kotlin 2 is out"))
            updateStatus(StatusUpdate("Lunch at noon?"))
        }
        // Setting the column's last update to the epoch makes it as stale as possible before the
        // second timeline update.
        FenixApp.database.columnStore.setLastUpdated(timeline.id, Date(0))
        StandIn.updateTimeline(alice)
        // Bob's newest post heads the stored list; the muted one, posted just before it, must not
        // be stored at all.
        assertEquals("Lunch at noon?", stored().first())
        assertFalse("Kotlin 2 is out" in stored())

        val list = screen.findViewById<RecyclerView>(R.id.list)
        // Clicks the row's Delete text; KOTLIN is the only filter, so that is the one removed.
        Screen.click(list, "Delete")
        StandIn.idleUntil { "KOTLIN" !in Screen.texts(screen.window.decorView) }
        assertTrue(FenixApp.database.filters.getFiltersImmediate().isEmpty())
    }
}
