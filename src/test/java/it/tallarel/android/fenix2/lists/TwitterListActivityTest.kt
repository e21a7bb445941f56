/*
 * Drives the Lists feature end to end under Robolectric: each test signs in alice through StandIn,
 * acts through real activities, dialogs and an IntentService, then checks the result both in
 * FenixApp.database and through alice's client from FenixApp.api. The first test goes from the
 * drawer's Lists header through a name dialog to TwitterListActivity and its delete menu item. The
 * second adds an existing list as a column from the column editor, and the third runs
 * DeleteListService with a revoked token. StandIn.idleUntil waits out asynchronous work between
 * steps, and holds and pick are the view searches the steps share.
 */
package it.tallarel.android.fenix2.lists

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.Screen
import it.tallarel.android.fenix2.StandIn
import it.tallarel.android.fenix2.columns.MainActivity
import it.tallarel.android.fenix2.columns.edit.EditColumnsActivity
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.data.model.from
import it.tallarel.android.fenix2.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The drawer's Lists: create a list, open it, add it as a column, delete it. */
@RunWith(RobolectricTestRunner::class)
class TwitterListActivityTest {

    @Before
    fun setUp() {
        // Every test starts from this reset and signs in on its own afterwards, so nothing from
        // one test's lists or columns is seen by the next.
        StandIn.reset()
    }

    /** Whether a TextView under the view shows the text, shown or folded away. */
    private fun holds(view: View, text: String): Boolean = view is TextView && view.text.toString() == text ||
            view is ViewGroup && (0 until view.childCount).any { holds(view.getChildAt(it), text) }

    /**
     * Creates the list through the UI, adds bob straight through the client, then checks both
     * views of the list screen and that deleting removes the list locally and remotely.
     */
    @Test
    fun listCreatedFromTheDrawerShowsItsTweetsAndMembersAndIsDeleted() {
        val alice = StandIn.signIn("alice")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The drawer is opened with animation off, so its contents are placed at once instead of
        // after an animation the test would have to wait for.
        main.findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(GravityCompat.START, false)
        val drawer = main.findViewById<View>(R.id.navigationView)
        StandIn.idleUntil { "Lists" in Screen.texts(drawer) }

        // With no lists, the Lists header asks for a new one.
        Screen.click(drawer, "Lists")
        // The dialog appears asynchronously, so the test waits for ShadowDialog to report one
        // before casting it.
        StandIn.idleUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.name)!!.setText("Builders")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Saving is asynchronous; once alice has a stored list, single() below fails the test if
        // more than one was saved.
        StandIn.idleUntil { FenixApp.database.twitterLists.getImmediate(alice.id).isNotEmpty() }
        val client = FenixApp.api.twitterClient(alice)
        assertEquals(listOf("Builders"), client.getLists().map { it.name })
        val list = FenixApp.database.twitterLists.getImmediate(alice.id).single()
        // Bob is added through the client rather than the UI, so the members view has someone to
        // show.
        client.addUserToList(User.from(client.getUser("bob")), list)

        // The drawer lists it, folded under the Lists header.
        StandIn.idleUntil { holds(drawer, "Builders") }
        Screen.click(drawer, "Lists")
        Screen.click(drawer, "Builders")
        // Robolectric records started activities without launching them, so the intent is replayed
        // into buildActivity to give the list screen the drawer's extras.
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(TwitterListActivity::class.java.name, opened.component!!.className)
        val listActivity = Robolectric.buildActivity(TwitterListActivity::class.java, opened).setup().get()
        val root = listActivity.window.decorView
        val tweets = Screen.find(root, ListTweetsView::class.java)!!
        val members = Screen.find(root, ListMembersView::class.java)!!
        // The tweets and members views load separately, so the wait covers both.
        StandIn.idleUntil { "Faster builds, mostly. #kotlin" in Screen.texts(tweets) && "Bob Bianchi" in Screen.texts(members) }
        assertTrue("Trying the new #kotlin release today" in Screen.texts(tweets))
        // The member row must read exactly name, handle, bio, in that order.
        assertEquals(listOf("Bob Bianchi", "@bob", "Builds things."), Screen.texts(members))
        assertTrue(Screen.texts(root).containsAll(listOf("Builders", "Tweets", "Members")))

        shadowOf(listActivity).clickMenuItem(R.id.action_delete_list)
        // The menu item only starts DeleteListService; the test builds the service from the
        // recorded intent and runs handleIntent synchronously before checking activity, database
        // and client.
        Robolectric.buildIntentService(DeleteListService::class.java, shadowOf(listActivity).nextStartedService).create().handleIntent()
        assertTrue(listActivity.isFinishing)
        assertTrue(FenixApp.database.twitterLists.getImmediate(alice.id).isEmpty())
        assertTrue(client.getLists().isEmpty())
    }

    @Test
    fun listIsAddedAsAColumnWithItsTweets() {
        val alice = StandIn.signIn("alice")
        // A list of alice's with bob in it, on the stand-in.
        val client = FenixApp.api.twitterClient(alice)
        // The returned list is kept, with bob added, so its id can be matched against the new
        // column.
        val list = client.createList("Builders", "", true).also { client.addUserToList(User.from(client.getUser("bob")), it) }
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        Screen.click(settings.window.decorView, "Columns")
        // The editor is started with the intent the Columns row recorded.
        val editor = Robolectric.buildActivity(EditColumnsActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()

        editor.findViewById<View>(R.id.addColumn).performClick()
        pick("List")
        pick("Builders")

        // The last stored column is taken as the one just added.
        val column = FenixApp.database.columnStore.getImmediate(alice.id).last()
        assertEquals(Column.Type.LIST to list.id, column.type to column.listId)
        // toBlocking().first() reads the store's current tweets for the column; waiting for two
        // means the list's timeline has been fetched.
        StandIn.idleUntil { FenixApp.database.tweetStore.get(column).toBlocking().first().size == 2 }
        assertEquals(listOf("@alice Faster builds, mostly. #kotlin", "Trying the new #kotlin release today"),
                FenixApp.database.tweetStore.get(column).toBlocking().first().map { it.text })
    }

    @Test
    fun aListTheServerDoesNotDeleteStaysWithTheAccount() {
        val alice = StandIn.signIn("alice")
        val list = FenixApp.api.twitterClient(alice).createList("Builders", "", true)
        FenixApp.database.twitterLists.add(list)
        val app = RuntimeEnvironment.getApplication()

        // alice's access was revoked, so the server refuses the deletion.
        DeleteListService.start(app, alice.copy(accessToken = "revoked"), list)
        // start only records the intent on the application; nextStartedService hands it to a
        // service run synchronously here.
        Robolectric.buildIntentService(DeleteListService::class.java, shadowOf(app).nextStartedService).create().handleIntent()

        // The local row must survive the deletion the server refused.
        assertEquals(listOf("Builders"), FenixApp.database.twitterLists.getImmediate(alice.id).map { it.name })
    }

    /** Picks the item in the dialog that is open. */
    private fun pick(item: String) {
        // The latest dialog may not be open yet or may not show the item yet; the null-safe chain
        // yields false until it does.
        StandIn.idleUntil { ShadowDialog.getLatestDialog()?.window?.decorView?.let { item in Screen.texts(it) } == true }
        Screen.click(ShadowDialog.getLatestDialog().window!!.decorView, item)
    }
}
