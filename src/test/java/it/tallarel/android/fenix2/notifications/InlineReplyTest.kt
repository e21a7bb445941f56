/*
 * Checks replies typed into notification actions. Each test has other accounts write to alice,
 * then runs AccountsSync for her on its own thread and waits for it to end, so that the
 * notifications exist. reply() finds the single action whose remote input uses the given key,
 * fills an intent with the text, fires the action, and runs the service it started until that
 * service stops itself. One test checks that a mention reply and a message reply are both posted
 * and every notification is cleared. The other checks that a message the server refuses is not
 * sent, while its notification still goes away.
 */
package it.tallarel.android.fenix2.notifications

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.app.Service
import android.content.Intent
import android.os.Bundle
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.StandIn
import it.tallarel.android.fenix2.sync.AccountsSync
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import twitter4j.StatusUpdate
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class InlineReplyTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Both fields are set when the test instance is constructed, before setUp runs; the shadow
     * wraps the application's NotificationManager.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        StandIn.reset()
    }

    @Test
    fun repliesFromAMentionAndAMessageNotificationArePostedAndTheNotificationsCancelled() {
        val alice = StandIn.signIn("alice")
        val bob = FenixApp.api.twitterClient(StandIn.account("bob"))
        val mention = bob.updateStatus(StatusUpdate("@alice coming tonight?"))
        bob.sendMessage(alice.id, "Lunch tomorrow?")
        // The background sync, on a worker thread as WorkManager runs it, raises both notifications.
        val sync = thread { AccountsSync().sync(alice) }
        StandIn.idleUntil { !sync.isAlive }

        // The mention's action uses the key arg_reply_text and the message's uses arg_reply;
        // reply() needs each key to match exactly one action.
        reply("arg_reply_text", "On my way")
        reply("arg_reply", "Sure, at noon")

        val client = FenixApp.api.twitterClient(alice)
        val posted = client.getAccountStatuses().first()
        // The posted text gains the mention author's handle: On my way becomes @bob On my way,
        // sent in reply to bob's tweet.
        assertEquals("@bob On my way" to mention.id, posted.text to posted.inReplyToStatusId)
        assertEquals("Sure, at noon", client.getDirectMessages().first().text)
        // Each reply cancels its own notification, so none are left.
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun aMessageReplyTheServerRefusesIsDroppedAndTheNotificationCancelled() {
        val alice = StandIn.signIn("alice")
        val carol = FenixApp.api.twitterClient(StandIn.account("carol"))
        carol.sendMessage(alice.id, "Call me?")
        // Carol no longer follows alice, so Twitter refuses alice's messages to her.
        carol.updateFriendship(alice.id, false)
        val sync = thread { AccountsSync().sync(alice) }
        StandIn.idleUntil { !sync.isAlive }

        // Counted after the sync so that only the reply's effect on the count is measured.
        val shown = notifications.allNotifications.size
        reply("arg_reply", "Sure")

        // Alice's newest message is still carol's, so the refused reply was not stored on the
        // server.
        assertEquals("Call me?", FenixApp.api.twitterClient(alice).getDirectMessages().first().text)
        // Exactly one notification, the one replied to, is removed.
        assertEquals(shown - 1, notifications.allNotifications.size)
    }

    /** Types the text into the Reply action of the notification that asks for it, and sends it. */
    private fun reply(key: String, text: String) {
        // Actions from every shown notification are flattened together; notifications without
        // actions contribute none.
        val action = notifications.allNotifications.flatMap { it.actions?.toList() ?: emptyList<Notification.Action>() }
                .single { it.remoteInputs?.any { input -> input.resultKey == key } == true }
        val typed = Intent()
        // Stores the text under the key the way the system does for a typed reply, so the
        // receiving side can read it back through RemoteInput.
        RemoteInput.addResultsToIntent(action.remoteInputs, typed, Bundle().apply { putCharSequence(key, text) })
        action.actionIntent.send(app, 0, typed)
        val intent = shadowOf(app).nextStartedService
        // The service class is taken from the started intent's component, so the same helper works
        // for whichever service an action targets.
        val service = Robolectric.buildService(Class.forName(intent.component!!.className).asSubclass(Service::class.java), intent)
        service.create().startCommand(0, 1)
        // The wait ends only once the service has stopped itself, which marks its work as done.
        StandIn.idleUntil { shadowOf(service.get()).isStoppedBySelf }
    }
}
