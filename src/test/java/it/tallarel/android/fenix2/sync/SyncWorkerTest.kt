/*
 * Runs SyncWorker through WorkManager under Robolectric and checks the notifications it raises for
 * alice and where tapping them leads. setUp has bob mention alice, retweet one of her own tweets
 * and send her a message, so a single sync has all three to report. sync enqueues a one-time
 * request and waits until it has SUCCEEDED. notification finds an active notification by its
 * title, and text reads its body. The last test dismisses the mention, adds two more, and expects
 * one grouped notification that lists only the new ones.
 */
package it.tallarel.android.fenix2.sync

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.StandIn
import it.tallarel.android.fenix2.columns.MainActivity
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.messages.ConversationDetailActivity
import it.tallarel.android.fenix2.settings.StatsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
 * The background sync as WorkManager runs it, and the notifications it raises for alice.
 */
@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the manager is looked up on the current application each time.
     */
    private val notificationManager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Set in setUp, before any test reads it.
     */
    private lateinit var alice: Account

    @Before
    fun setUp() {
        StandIn.reset()
        alice = StandIn.signIn("alice")
        val bob = FenixApp.api.twitterClient(StandIn.account("bob"))
        bob.updateStatus(StatusUpdate("@alice lunch at noon?"))
        // Retweets the first of alice's own tweets that is not itself a retweet, which gives alice
        // a retweet to be told about.
        bob.retweet(FenixApp.api.twitterClient(alice).getAccountStatuses().first { !it.isRetweet }.id)
        bob.sendMessage(alice.id, "are you there?")
    }

    /**
     * Each call enqueues a new request, so a test can sync more than once.
     */
    private fun sync() {
        val request = OneTimeWorkRequest.from(SyncWorker::class.java)
        WorkManager.getInstance(app).enqueue(request)
        // Polls the request's WorkInfo until it reports SUCCEEDED.
        StandIn.idleUntil { WorkManager.getInstance(app).getWorkInfoById(request.id).get().state == WorkInfo.State.SUCCEEDED }
    }

    /**
     * single fails the test if no active notification, or more than one, has this title.
     */
    private fun notification(title: String): Notification =
            notificationManager.activeNotifications.map { it.notification }.single { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() == title }

    /**
     * If the extra is absent, Kotlin's toString on null gives the string null, and the assertion
     * then fails on it.
     */
    private fun text(notification: Notification) = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun newMentionsARetweetAndAMessageBecomeNotificationsAndTheStoresAreTrimmed() {
        sync()

        // Each of setUp's three events has its own notification, found by its formatted title.
        assertEquals("@alice lunch at noon?", text(notification(app.getString(R.string.mentioned_by, "bob"))))
        // The retweet notification shows the text of alice's retweeted tweet, not any text of
        // bob's.
        assertEquals("@bob how does it compare? Notes here: https://example.org/notes",
                text(notification(app.getString(R.string.retweet_by, "bob"))))
        assertEquals("are you there?", text(notification(app.getString(R.string.new_message_by, "bob"))))

        // The sync also trims the stores and records when it did so.
        assertNotNull(FenixApp.syncStatus.lastTrim)
        val stats = Robolectric.buildActivity(StatsActivity::class.java).setup().get()
        val shown = stats.findViewById<TextView>(R.id.stats).text.toString()
        // StatsActivity must show a last trim time; the shown text serves as the failure message.
        assertFalse(shown, "Last trim = never" in shown)
    }

    /** Taps the notification: its intent goes to the app's receiver, which starts the next screen. */
    private fun tap(notification: Notification): Intent {
        // Fires the notification's content intent as a tap would.
        notification.contentIntent.send()
        // Idles with a condition that already holds, so the receiver runs before the next started
        // activity is read.
        StandIn.idleUntil { true }
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun tappingANotificationOpensItsColumnOrConversation() {
        sync()

        // The retweet notification leads to MainActivity with an intent that selects a column.
        val activity = Robolectric.buildActivity(MainActivity::class.java, tap(notification(app.getString(R.string.retweet_by, "bob")))).setup().get()
        val columns = FenixApp.database.columnStore.getImmediate(alice.id)
        // The pager's current index is looked up in the stored column list, so this relies on the
        // pager showing the columns in that order; the wait ends on the ACTIVITY column.
        StandIn.idleUntil { columns[activity.findViewById<ViewPager>(R.id.columnPager).currentItem].type == Column.Type.ACTIVITY }

        // The message notification also opens MainActivity, which in turn starts the conversation
        // with bob.
        val main = Robolectric.buildActivity(MainActivity::class.java, tap(notification(app.getString(R.string.new_message_by, "bob")))).setup().get()
        val conversation = shadowOf(main).nextStartedActivity
        assertEquals(ConversationDetailActivity::class.java.name, conversation.component!!.className)
        assertEquals("bob", conversation.getParcelableExtra<User>("user")!!.screenName)
    }

    @Test
    fun aDismissedMentionIsNotNotifiedAgain() {
        sync()
        val dismissed = notificationManager.activeNotifications.single { it.notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString() == app.getString(R.string.mentioned_by, "bob") }
        // Cancelling does not fire the delete intent, so the test sends it itself, as swiping the
        // notification away would.
        notificationManager.cancel(dismissed.id)
        dismissed.notification.deleteIntent.send()
        // Lets the delete broadcast be handled before the next sync.
        StandIn.idleUntil { true }

        val bob = FenixApp.api.twitterClient(StandIn.account("bob"))
        bob.updateStatus(StatusUpdate("@alice or at one?"))
        bob.updateStatus(StatusUpdate("@alice the usual place"))
        // lastMentionSync is set to a minute ago before the second sync.
        FenixApp.syncStatus.status(alice).lastMentionSync = Date(System.currentTimeMillis() - 60_000)
        sync()

        // The two new mentions come as one notification, with the count 2 in its title.
        val mentions = notification(app.getString(R.string.new_mentions, 2))
        // The lines are newest first, and the dismissed mention is not among them.
        assertEquals(listOf("@bob @alice the usual place", "@bob @alice or at one?"),
                mentions.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { it.toString() })
    }
}
