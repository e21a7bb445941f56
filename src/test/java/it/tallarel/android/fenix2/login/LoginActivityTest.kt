/*
 * Runs the sign-in flow for bob through StandIn.signInThroughLoginActivity, once granted and once
 * denied. A granted sign-in must store exactly one account, make it current, create four columns
 * in a set order and start MainActivity. A denied one must store nothing, leave no current
 * account, and keep LoginActivity open with its error text shown.
 */
package it.tallarel.android.fenix2.login

import android.view.View
import android.widget.TextView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.StandIn
import it.tallarel.android.fenix2.columns.MainActivity
import it.tallarel.android.fenix2.data.model.Column
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Before
    fun setUp() {
        StandIn.reset()
    }

    @Test
    fun signInStoresTheAccountWithItsColumnsAndMakesItCurrent() {
        val login = StandIn.signInThroughLoginActivity("bob")

        val account = FenixApp.settings.currentAccount
        assertEquals("bob", account.screenName)
        assertEquals(listOf(account), FenixApp.database.accountStore.getImmediate())
        // Both the column types and their order are checked: timeline, activity, messages, then
        // likes.
        assertEquals(listOf(Column.Type.TIMELINE, Column.Type.ACTIVITY, Column.Type.MESSAGES, Column.Type.LIKES),
                FenixApp.database.columnStore.getImmediate(account.id).map { it.type })
        // The started intent is read from the login activity's shadow, so this is the screen the
        // login flow itself launched.
        assertEquals(MainActivity::class.java.name, shadowOf(login.get()).nextStartedActivity.component!!.className)
    }

    @Test
    fun deniedSignInStoresNothingAndShowsTheError() {
        val login = StandIn.signInThroughLoginActivity("bob", deny = true)

        assertTrue(FenixApp.database.accountStore.getImmediate().isEmpty())
        // Expects null from maybeCurrentAccount rather than reading currentAccount.
        assertNull(FenixApp.settings.maybeCurrentAccount())
        val error = login.get().findViewById<TextView>(R.id.loginError)
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(login.get().getString(R.string.login_denied), error.text.toString())
        // isFinishing being false means the activity has not been finished after the denial.
        assertTrue(!login.get().isFinishing)
    }
}
