/*
 * Follows one path through UserProfileActivity as alice: the avatar on the Weekend walk row opens
 * a profile, carol's as the friendship checks show, and its follow button, menu actions and lists
 * dialog are each tried. Follow changes are waited for on the button's label. Changes that go
 * through started services are driven by runServices, which runs each started service in turn
 * until it stops itself. Favorite and mute are read from FenixApp.database right after their
 * clicks. The results on StandIn are checked through the client's friendship and list calls.
 */
package it.tallarel.android.fenix2.user

import android.app.Service
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.Screen
import it.tallarel.android.fenix2.StandIn
import it.tallarel.android.fenix2.columns.MainActivity
import it.tallarel.android.fenix2.filters.Filter
import it.tallarel.android.fenix2.tweet.TweetView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UserProfileActivityTest {

    @Before
    fun setUp() {
        StandIn.reset()
    }

    @Test
    fun aRowsAvatarOpensAProfileWhoseActionsReachTheStandInAndTheStore() {
        val alice = StandIn.signIn("alice")
        val client = FenixApp.api.twitterClient(alice)
        // A list that alice owns, empty for now; the dialog below adds carol to it.
        val list = client.createList("Photographers", "", true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // This test fetches no timeline beforehand, so pulling to refresh loads the rows.
        Screen.pullToRefresh(main.window.decorView)
        StandIn.idleUntil { row(main.window.decorView, "Weekend walk #photo #london") != null }
        row(main.window.decorView, "Weekend walk #photo #london")!!.findViewById<View>(R.id.profileImage).performClick()
        val profile = Robolectric.buildActivity(UserProfileActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val follow = profile.findViewById<Button>(R.id.updateFriendship)
        // The label reads unfollow once the friendship has loaded, because alice already follows
        // carol.
        StandIn.idleUntil { follow.text == profile.getString(R.string.unfollow) }

        // Each tap flips the friendship; the label shows the new state before StandIn is asked.
        follow.performClick()
        StandIn.idleUntil { follow.text == profile.getString(R.string.follow) }
        assertTrue(!client.getFriendship("carol").isSourceFollowingTarget)
        follow.performClick()
        StandIn.idleUntil { follow.text == profile.getString(R.string.unfollow) }
        assertTrue(client.getFriendship("carol").isSourceFollowingTarget)

        // Disabling retweets runs in a started service, so the check comes after runServices.
        shadowOf(profile).clickMenuItem(R.id.action_disable_retweets)
        runServices()
        assertTrue(!client.getFriendship("carol").isSourceWantRetweets)

        shadowOf(profile).clickMenuItem(R.id.action_manage_lists)
        // Lets the dialog fragment be added before it is looked up.
        StandIn.idleUntil { true }
        val lists = profile.supportFragmentManager.fragments.filterIsInstance<ManageUserListsDialog>().single().dialog as AlertDialog
        val rows = lists.findViewById<ListView>(R.id.list)!!
        // Waits for the loaded adapter and its one row, which is the list created above.
        StandIn.idleUntil { rows.adapter != null && rows.childCount == 1 }
        rows.getChildAt(0).performClick()
        // The positive button applies the ticked lists.
        lists.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StandIn.idleUntil { client.getListMembers(list.id).map { it.screenName } == listOf("carol") }

        // Favorite and mute are checked in the local database right after the clicks, with no
        // wait.
        shadowOf(profile).clickMenuItem(R.id.action_favorite_user)
        shadowOf(profile).clickMenuItem(R.id.action_mute)
        val carol = client.getUser("carol")
        assertTrue(FenixApp.database.favoriteUsers.isFavorited(alice.id, carol.id))
        // Muting adds a user filter holding carol's id, and no other user filter is stored.
        assertEquals(listOf(carol.id), FenixApp.database.filters.getFiltersImmediate().filterIsInstance<Filter.User>().map { it.userId })

        // Blocking also goes through a started service.
        shadowOf(profile).clickMenuItem(R.id.action_block)
        runServices()
        assertTrue(client.getFriendship("carol").isSourceBlockingTarget)
    }

    /** The timeline row showing the text. */
    private fun row(view: View, text: String): TweetView? = when {
        view is TweetView && text in Screen.texts(view) -> view
        // asSequence makes the walk stop at the first child subtree that holds a match.
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { row(view.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    /** Runs the services the screen started, in order, until each is done. */
    private fun runServices() {
        // Lets the screen start its services before the first one is taken.
        StandIn.idleUntil { true }
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            // nextStartedService removes the intent it returns; null means none is left, which
            // ends the loop.
            val intent = shadowOf(app).nextStartedService ?: return
            // The service class is named by the intent's component; the !! fails if the intent has
            // none.
            val service = Robolectric.buildService(Class.forName(intent.component!!.className).asSubclass(Service::class.java), intent)
            // Creates the service and delivers the intent with flags 0 and start id 1.
            service.create().startCommand(0, 1)
            // Waits until the service stops itself; any service it started is taken up in the next
            // pass.
            StandIn.idleUntil { shadowOf(service.get()).isStoppedBySelf }
        }
    }
}
