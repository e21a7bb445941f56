/*
 * Tests the accounts part of MainActivity's drawer. openDrawer builds MainActivity, optionally
 * from an intent an earlier step started, opens the drawer without animation and waits for its
 * Timeline entry; drawerTexts reads the drawer's texts. The tests check three things. Add account
 * starts LoginActivity. Tapping another account makes it current and relaunches MainActivity in a
 * fresh task. Logging out of the current account while another is stored goes through
 * WelcomeActivity back to the other account's columns.
 */
package it.tallarel.android.fenix2.navigation

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.Screen
import it.tallarel.android.fenix2.StandIn
import it.tallarel.android.fenix2.columns.MainActivity
import it.tallarel.android.fenix2.login.LoginActivity
import it.tallarel.android.fenix2.login.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The drawer's accounts sheet: add an account, switch to another, log out.
 */
@RunWith(RobolectricTestRunner::class)
class NavigationViewTest {

    @Before
    fun setUp() {
        StandIn.reset()
    }

    /** MainActivity, started with the intent, with its drawer open. */
    private fun openDrawer(intent: Intent? = null): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        main.findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(GravityCompat.START, false)
        // Timeline is one of the drawer's column entries, so its presence is taken as the drawer
        // being filled.
        StandIn.idleUntil { "Timeline" in Screen.texts(main.findViewById(R.id.navigationView)) }
        return main
    }

    private fun drawerTexts(main: MainActivity) = Screen.texts(main.findViewById(R.id.navigationView))

    @Test
    fun addAccountOpensSignIn() {
        StandIn.signIn("alice")
        val main = openDrawer()

        main.findViewById<View>(R.id.addAccount).performClick()

        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun switchingMakesTheOtherAccountCurrentAndRelaunches() {
        val bob = StandIn.signIn("bob")
        // Signing alice in after bob leaves alice current, so bob is the other account to switch
        // to.
        StandIn.signIn("alice")
        val main = openDrawer()

        Screen.click(main.findViewById(R.id.navigationView), "@bob")

        assertEquals(bob, FenixApp.settings.currentAccount)
        val relaunch = shadowOf(main).nextStartedActivity
        // Masks the flags so only NEW_TASK and CLEAR_TASK are compared; both must be set, and any
        // other flags are ignored.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
                relaunch.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        assertEquals(MainActivity::class.java.name, relaunch.component!!.className)
        // The relaunch intent itself builds the next MainActivity, whose drawer must list bob.
        assertTrue("@bob" in drawerTexts(openDrawer(relaunch)))
    }

    @Test
    fun logOutWithAnotherAccountLeftLandsOnItsColumns() {
        val bob = StandIn.signIn("bob")
        // Alice is current when the logout runs, so bob is the account expected to remain.
        StandIn.signIn("alice")
        val main = openDrawer()

        main.findViewById<View>(R.id.logOut).performClick()
        StandIn.idleUntil { ShadowDialog.getLatestDialog() != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The test relies on this call letting the work started by the confirmation finish before
        // the store is read.
        StandIn.idleUntil { true }

        assertEquals(listOf(bob), FenixApp.database.accountStore.getImmediate())
        val loggedOut = shadowOf(main).nextStartedActivity
        assertEquals(WelcomeActivity::class.java.name, loggedOut.component!!.className)
        // Only create runs; the next assertion requires WelcomeActivity to have started
        // MainActivity by then.
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, loggedOut).create().get()
        val next = shadowOf(welcome).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next?.component?.className)
        // containsAll allows extra drawer texts; bob's handle and the four columns created at
        // sign-in must all be present.
        assertTrue(drawerTexts(openDrawer(next)).containsAll(listOf("@bob", "Timeline", "Activity", "Messages", "Likes")))
    }
}
