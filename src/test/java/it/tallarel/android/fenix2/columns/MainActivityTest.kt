/*
 * Drives MainActivity against StandIn's accounts and checks what the columns screen shows: stored
 * timeline rows, a tweet brought in by pull-to-refresh, unread counts on the badge and in the
 * drawer, and a theme chosen in settings. Each test signs an account in, builds the activity
 * through setup(), acts through Screen or by hand, and then polls with StandIn.idleUntil until the
 * expected text or count appears, rather than asserting straight after the action. unreadCounts
 * reads one page's two count views together as a pair.
 */
package it.tallarel.android.fenix2.columns

import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.google.android.material.tabs.TabLayout
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.Screen
import it.tallarel.android.fenix2.StandIn
import it.tallarel.android.fenix2.columns.pager.ColumnPagerView
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.navigation.NavigationView
import it.tallarel.android.fenix2.settings.ThemeSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import twitter4j.StatusUpdate
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() {
        // Runs before every test, so each test starts from StandIn's reset state rather than from
        // what an earlier test left behind.
        StandIn.reset()
    }

    @Test
    fun showsTheColumnsAndTheStoredTimeline() {
        val alice = StandIn.signIn("alice")
        // Fills the stored timeline before the activity exists, so the first load shows it without
        // any refresh.
        StandIn.updateTimeline(alice)

        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        // The newest tweets, on top: alice's retweet of carol, then bob's reply.
        StandIn.idleUntil { "Faster builds, mostly. #kotlin" in Screen.texts(root) }
        // Timeline is the column title; the retweet label and the retweeting account's display
        // name come from the retweet row.
        assertTrue(Screen.texts(root).containsAll(listOf("Timeline", "Weekend walk #photo #london", "Retweeted by", "Alice Rossi")))
    }

    @Test
    fun pullToRefreshBringsAPostedStatusIntoTheTimeline() {
        StandIn.signIn("alice")
        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        // Posts as bob only after the screen is up, so the new status can reach the screen only
        // through the refresh below.
        FenixApp.api.twitterClient(StandIn.account("bob")).updateStatus(StatusUpdate("Fresh from the oven"))

        Screen.pullToRefresh(root)

        StandIn.idleUntil { "Fresh from the oven" in Screen.texts(root) }
    }

    /** The unread counts of a page: the badge over the pages and the page's row in the drawer. */
    private fun unreadCounts(main: MainActivity, position: Int): Pair<String?, String?> {
        // A count becomes null when its view is not VISIBLE, so a hidden badge never equals an
        // expected number such as "1".
        val badge = main.findViewById<TextView>(R.id.unreadBadge)
        // Drawer rows are looked up by a view id equal to the page position.
        val row = main.findViewById<NavigationView>(R.id.navigationView).findViewById<View>(position)
        val drawerCount = row.findViewById<TextView>(R.id.nav_unread)
        return badge.text.toString().takeIf { badge.visibility == View.VISIBLE } to
                drawerCount.text.toString().takeIf { drawerCount.visibility == View.VISIBLE }
    }

    @Test
    fun aDirectMessageArrivingIsCountedOnTheMainThread() {
        val alice = StandIn.signIn("alice")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Selects the third page, which the title check below expects to be Messages, before the
        // listeners go on, so that the selection's own text changes are not recorded.
        main.findViewById<TabLayout>(R.id.topTabs).getTabAt(2)!!.select()
        // A condition that is always true just lets queued work run once before the listeners are
        // attached.
        StandIn.idleUntil { true }
        // Records the thread of every text change on the badge and on drawer row 2; the last
        // assertion needs this set to hold only the main looper's thread.
        val countedOn = mutableSetOf<Thread>()
        listOf(main.findViewById<TextView>(R.id.unreadBadge), main.findViewById<NavigationView>(R.id.navigationView)
                .findViewById<View>(2).findViewById<TextView>(R.id.nav_unread))
                .forEach { it.doAfterTextChanged { countedOn += Thread.currentThread() } }
        FenixApp.api.twitterClient(StandIn.account("bob")).sendMessage(alice.id, "are you there?")

        // Refreshes only the pager's page at position 2, not the whole window.
        Screen.pullToRefresh(main.findViewById<ColumnPagerView>(R.id.columnPager).findViewById<View>(2))

        StandIn.idleUntil { unreadCounts(main, 2) == "1" to "1" }
        assertEquals("Messages", main.supportActionBar!!.title)
        assertEquals(setOf(main.mainLooper.thread), countedOn)
    }

    @Test
    fun tweetsAfterTheFirstLoadOfANewAccountCountAsUnread() {
        val alice = StandIn.signIn("alice")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = main.window.decorView
        Screen.pullToRefresh(root)
        StandIn.idleUntil { "Faster builds, mostly. #kotlin" in Screen.texts(root) }
        FenixApp.api.twitterClient(StandIn.account("bob")).apply {
            updateStatus(StatusUpdate("First of two"))
            updateStatus(StatusUpdate("Second of two"))
        }
        val timeline = FenixApp.database.columnStore.getImmediate(alice.id).first { it.type == Column.Type.TIMELINE }
        // Moves the timeline column's last-updated time back to the epoch before the second
        // refresh; the test then expects exactly the two new tweets to count: "2" on the badge and
        // "2" on drawer row 0.
        FenixApp.database.columnStore.setLastUpdated(timeline.id, Date(0))

        Screen.pullToRefresh(root)

        StandIn.idleUntil { unreadCounts(main, 0) == "2" to "2" }
    }

    @Test
    fun aThemeChosenInSettingsShowsOnTheColumnsScreen() {
        StandIn.signIn("alice")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // Settings is built while the columns activity is still alive, as when Settings sits above
        // it.
        val themeSettings = Robolectric.buildActivity(ThemeSettingsActivity::class.java).setup().get()

        // Settings › Appearance › Theme › Day theme: the first dark theme of the list.
        Screen.click(themeSettings.window.decorView, "Day theme")
        StandIn.idleUntil { true }
        // Clicks item 3 of the theme list dialog, passing 3 as both the position and the id.
        ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.list).performItemClick(null, 3, 3)
        StandIn.idleUntil { true }

        // The open columns screen is rebuilt in place below Settings; no new task clears the screens.
        assertEquals(null, shadowOf(main).nextStartedActivity)
        // controller.get() now returns another instance, so the activity was recreated inside the
        // same controller rather than relaunched by an intent.
        assertTrue(controller.get() !== main)
        assertEquals(R.style.AppTheme_Dark0_1, shadowOf(controller.get()).callGetThemeResId())
    }
}
