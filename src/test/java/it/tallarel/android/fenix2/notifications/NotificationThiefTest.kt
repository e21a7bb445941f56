/*
 * Checks that, with interception on, a notification posted by the Twitter package is removed from
 * the listener's active list and replaced by the app's own mention notification. Bob's mention of
 * alice is on the server first. A StatusBarNotification carrying only generic text is built by
 * hand and fed to NotificationThief. ActivityPushSync's work method is then called by reflection
 * to produce the replacement from the server's data.
 */
package it.tallarel.android.fenix2.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Process
import android.service.notification.StatusBarNotification
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.StandIn
import it.tallarel.android.fenix2.sync.ActivityPushSync
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import twitter4j.StatusUpdate

@RunWith(RobolectricTestRunner::class)
class NotificationThiefTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandIn.reset()
    }

    @Test
    fun anInterceptedTwitterNotificationIsCancelledAndBecomesTheAppsOwn() {
        StandIn.signIn("alice")
        FenixApp.settings.interceptNotifications = true
        FenixApp.api.twitterClient(StandIn.account("bob")).updateStatus(StatusUpdate("@alice lunch at noon?"))
        val pushed = Notification.Builder(app, "push").setContentText("bob mentioned you").build()
        // Posted under the Twitter app's package name, with the generic pushed notification as its
        // content.
        val posted = StatusBarNotification("com.twitter.android", "com.twitter.android", 1, null, 10001, 0, pushed,
                Process.myUserHandle(), null, System.currentTimeMillis())
        val thief = Robolectric.setupService(NotificationThief::class.java)
        // Registers it as active, so the check below sees whether the thief removed it from
        // activeNotifications.
        shadowOf(thief).addActiveNotification(posted)

        thief.onNotificationPosted(posted)

        assertTrue(thief.activeNotifications.isEmpty())
        // The push sync it starts, run as JobIntentService runs its work.
        val sync = Robolectric.setupService(ActivityPushSync::class.java)
        // onHandleWork is protected, so it is called by reflection with an empty intent.
        ReflectionHelpers.callInstanceMethod<Unit>(sync, "onHandleWork", ClassParameter.from(Intent::class.java, Intent()))
        // single requires the app to show exactly one notification after the sync.
        val own = (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).activeNotifications.single().notification
        assertEquals(app.getString(R.string.mentioned_by, "bob"), own.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The text is the mention tweet taken from the server, not the pushed notification's bob
        // mentioned you.
        assertEquals("@alice lunch at noon?", own.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }
}
