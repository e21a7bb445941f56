/*
 * Drives one end-to-end path through Robolectric. Alice opens carol's profile from a bare host
 * activity, marks carol a favourite from the menu, runs the favourites sync step, taps the
 * notification it raised, and follows MainActivity on to FavoriteUsersActivity. Each activity is
 * built from the intent its predecessor started, so the steps must run in this order: a later step
 * reads the intent queued by the one before it. Only the final screen's #photo texts are compared.
 */
package it.tallarel.android.fenix2.favorites

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.Screen
import it.tallarel.android.fenix2.StandIn
import it.tallarel.android.fenix2.columns.MainActivity
import it.tallarel.android.fenix2.notifications.NotificationAction
import it.tallarel.android.fenix2.sync.FavoriteSync
import it.tallarel.android.fenix2.user.UserProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A favourite marked from a profile's menu; its tweets in Favorite users after a sync. */
@RunWith(RobolectricTestRunner::class)
class FavoriteUsersActivityTest {

    @Before
    fun setUp() {
        StandIn.reset()
    }

    @Test
    fun favouriteFromAProfileBringsItsTweetsAfterASync() {
        val alice = StandIn.signIn("alice")
        val app = RuntimeEnvironment.getApplication()
        // A plain Activity serves only as the context for UserProfileActivity.start, whose launch
        // intent is then read back from the host's shadow.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        UserProfileActivity.start(host, "carol")
        val profile = Robolectric.buildActivity(UserProfileActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // The menu click below needs the profile loaded, and carol's display name appearing on
        // screen is taken as that signal.
        StandIn.idleUntil { "Carol Verdi" in Screen.texts(profile.window.decorView) }

        shadowOf(profile).clickMenuItem(R.id.action_favorite_user)
        // Reads the database directly, keyed by alice's id and the id the server gives carol,
        // before any sync has run.
        assertTrue(FenixApp.database.favoriteUsers.isFavorited(alice.id, StandIn.server.userId("carol")))

        // The background sync's favourites step; its notification is tapped.
        FavoriteSync().sync()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        // Picks the one notification whose extras carry the FAVORITES type; single fails if none
        // or more than one match. savedIntent is the intent wrapped in its PendingIntent.
        val tap = shadowOf(notifications.single { it.extras.getString("it.tallarel.android.fenix2.type") == "FAVORITES" }.contentIntent).savedIntent
        NotificationAction().onReceive(app, tap)
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // MainActivity forwards to another screen; the wait ends once it has started one, and that
        // intent is built as FavoriteUsersActivity.
        StandIn.idleUntil { shadowOf(main).peekNextStartedActivity() != null }
        val root = Robolectric.buildActivity(FavoriteUsersActivity::class.java, shadowOf(main).nextStartedActivity).setup().get().window.decorView

        StandIn.idleUntil { "Weekend walk #photo #london" in Screen.texts(root) }
        // Filtering on #photo keeps other on-screen texts out of the comparison; the expected
        // order puts the weekend tweet before the morning one.
        assertEquals(listOf("Weekend walk #photo #london", "Morning light over the river #photo"),
                Screen.texts(root).filter { "#photo" in it })
    }
}
