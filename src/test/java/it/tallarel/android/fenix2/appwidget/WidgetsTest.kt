/*
 * Places the unread and column widgets through their configuration screens, then checks what a
 * background sync puts in them. setUp resets StandIn and leaves only the unread widgets' receivers
 * registered. place creates a widget and answers its configuration screen. The test posts two
 * tweets as bob, runs SyncWorker through WorkManager, and reads back both widgets' views and the
 * column widget's list rows.
 */
package it.tallarel.android.fenix2.appwidget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.Screen
import it.tallarel.android.fenix2.StandIn
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.sync.AccountsSync
import it.tallarel.android.fenix2.sync.SyncWorker
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import twitter4j.StatusUpdate
import java.util.Date

/**
 * The home-screen widgets: placed, configured through their activities, then kept current by a
 * background sync.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetsTest {

    /**
     * These are getters, so each use reads the current application and its widget manager.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))

    @Before
    fun setUp() {
        StandIn.reset()
        // Robolectric hands an explicit broadcast to every receiver whose filter matches, Android
        // only to the one it names: the unread widgets' updates would reach the column widgets too.
        shadowOf(app).registeredReceivers.filter { it.broadcastReceiver is ColumnWidgetProvider }
                .forEach { app.unregisterReceiver(it.broadcastReceiver) }
    }

    /** Places a widget, as the launcher does, and picks the row of its configuration screen. */
    private fun place(provider: Class<out android.appwidget.AppWidgetProvider>, layout: Int,
                      config: Class<out Activity>, row: String): Int {
        val id = widgets.createWidget(provider, layout)
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val activity = Robolectric.buildActivity(config, intent).setup().get()
        val list = Screen.find(activity.window.decorView, ListView::class.java)!!
        // Rows are compared as strings; first throws if no row shows the text.
        val position = (0 until list.count).first { list.getItemAtPosition(it) == row }
        list.performItemClick(null, position, position.toLong())
        // The configuration screen must accept, or the launcher would not keep the widget.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        return id
    }

    @Test
    fun afterASyncTheUnreadWidgetCountsAndTheColumnWidgetListsTheTweets() {
        val alice = StandIn.signIn("alice")
        // The first sync happens before the widgets exist and before bob posts, so his two tweets
        // are all that is unread afterwards.
        AccountsSync().sync(alice)
        val unread = place(UnreadWidgetProvider::class.java, R.layout.appwidget_unread, UnreadWidgetConfigActivity::class.java, "@alice")
        val column = place(ColumnWidgetProvider::class.java, R.layout.appwidget_column, ColumnWidgetConfigActivity::class.java, "@alice: Timeline")
        FenixApp.api.twitterClient(StandIn.account("bob")).apply {
            updateStatus(StatusUpdate("First of two"))
            updateStatus(StatusUpdate("Second of two"))
        }
        val timeline = FenixApp.database.columnStore.getImmediate(alice.id).first { it.type == Column.Type.TIMELINE }
        // Dating the column's last update to the epoch keeps the coming sync from treating it as
        // fresh.
        FenixApp.database.columnStore.setLastUpdated(timeline.id, Date(0))

        // The work is queued through the WorkManager that StandIn.reset set up; the check below
        // polls until its result shows.
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(SyncWorker::class.java))

        // Waits until the unread widget shows 2, for bob's two tweets.
        StandIn.idleUntil { widgets.getViewFor(unread).findViewById<TextView>(R.id.widget_count).text == "2" }
        assertEquals("@alice", widgets.getViewFor(unread).findViewById<TextView>(R.id.widget_account).text)
        assertEquals("Timeline", widgets.getViewFor(column).findViewById<TextView>(R.id.widget_title).text)
        // The list's rows, as the home screen reads them from the widget's service.
        val factory = Robolectric.setupService(ColumnWidgetService::class.java).onGetViewFactory(
                Intent(app, ColumnWidgetService::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, column))
        factory.onDataSetChanged()
        // Each row's views are applied into a throwaway FrameLayout, and the row's second visible
        // text is taken.
        val rows = (0 until factory.count).map { Screen.texts(factory.getViewAt(it).apply(app, FrameLayout(app)))[1] }
        assertEquals(FenixApp.database.tweetStore.getImmediate(timeline).map { it.text }, rows)
        // The list is newest first, so bob's later tweet tops it.
        assertEquals(listOf("Second of two", "First of two"), rows.take(2))
    }
}
