/*
 * Exercises EditColumnsActivity on a freshly signed-in account whose list holds four columns,
 * TIMELINE, ACTIVITY, MESSAGES, LIKES, which is the order the expectations below start from. One
 * test drags the first row down by its handle with raw touch events, then checks the new order
 * both in columnStore and on the rebuilt MainActivity pager. The other taps delete twice on the
 * last row and checks that only that one column goes.
 */
package it.tallarel.android.fenix2.columns.edit

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.StandIn
import it.tallarel.android.fenix2.columns.MainActivity
import it.tallarel.android.fenix2.columns.pager.ColumnPagerView
import it.tallarel.android.fenix2.columns.view.BaseColumnView
import it.tallarel.android.fenix2.data.model.Column
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EditColumnsActivityTest {

    @Before
    fun setUp() {
        StandIn.reset()
    }

    /** Drags the row at [from] by its handle one row down, as a finger does. */
    private fun dragOneDown(list: RecyclerView, from: Int) {
        val row = list.findViewHolderForAdapterPosition(from)!!.itemView
        val handle = row.findViewById<View>(R.id.drag_handler)
        // The touch point is the handle's centre in list coordinates: row.left plus handle.left
        // plus half the handle's width, at the row's vertical middle.
        val x = row.left + handle.left + handle.width / 2f
        val y = row.top + row.height / 2f
        // The first move makes the list take the gesture over from the handle; the next ones drag.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 1f, MotionEvent.ACTION_MOVE to 1.2f,
                MotionEvent.ACTION_UP to 1.2f).forEach { (action, rows) ->
            val time = SystemClock.uptimeMillis()
            // Down and up carry the same uptime; y moves by 0, 1, 1.2 and 1.2 row heights, so the
            // finger is lifted 1.2 rows lower, past the middle of the next row.
            list.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y + rows * row.height, 0))
        }
    }

    @Test
    fun aReorderShowsOnTheColumnPages() {
        val alice = StandIn.signIn("alice")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val edit = Robolectric.buildActivity(EditColumnsActivity::class.java).setup()
        val list = edit.get().findViewById<RecyclerView>(R.id.list)
        // Waits until all four columns are bound as rows before any touch is sent.
        StandIn.idleUntil { list.childCount == 4 }

        dragOneDown(list, 0)
        // The editor goes through pause, stop and destroy before the stored order is read, so
        // whatever it writes on leaving is already in columnStore.
        edit.pause().stop().destroy()

        val order = listOf(Column.Type.ACTIVITY, Column.Type.TIMELINE, Column.Type.MESSAGES, Column.Type.LIKES)
        assertEquals(order, FenixApp.database.columnStore.getImmediate(alice.id).map { it.type })
        // Leaving the editor rebuilds the open columns screen in place; no new task clears the screens.
        StandIn.idleUntil { controller.get() !== main }
        assertEquals(null, shadowOf(main).nextStartedActivity)
        val rebuilt = controller.get()
        val pager = rebuilt.findViewById<ColumnPagerView>(R.id.columnPager)
        // Pages are found by a view id equal to their position; waiting for page 0 means the
        // rebuilt pager has its pages laid out.
        StandIn.idleUntil { pager.findViewById<BaseColumnView>(0) != null }
        assertEquals(order.take(3), (0..2).map { pager.findViewById<BaseColumnView>(it).column!!.type })
        // The title follows the page at position 0, which is now ACTIVITY.
        assertEquals("Activity", rebuilt.supportActionBar!!.title)
    }

    @Test
    fun aSecondTapOnDeleteWhileTheRowIsRemovedDeletesNothingMore() {
        val alice = StandIn.signIn("alice")
        val list = Robolectric.buildActivity(EditColumnsActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.list)
        StandIn.idleUntil { list.childCount == 4 }

        val delete = list.findViewHolderForAdapterPosition(3)!!.itemView.findViewById<View>(R.id.delete)
        // Two clicks in a row with no idling between them land on the same row while its removal
        // is still pending.
        delete.performClick()
        delete.performClick()

        // Waits for three stored columns, then checks that they are the first three in their old
        // order, so the second click removed no other row.
        StandIn.idleUntil { FenixApp.database.columnStore.getImmediate(alice.id).size == 3 }
        assertEquals(listOf(Column.Type.TIMELINE, Column.Type.ACTIVITY, Column.Type.MESSAGES),
                FenixApp.database.columnStore.getImmediate(alice.id).map { it.type })
    }
}
