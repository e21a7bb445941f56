/*
 * Exercises the Messages screens against the messages set up in setUp: bob sends alice two, she
 * answers once, and carol sends one. conversations() opens and refreshes ConversationsActivity.
 * rows() reads each list row as name, last text and unread count, and open() taps a row and builds
 * the ConversationDetailActivity that the tap started. The tests cover unread counts clearing once
 * a conversation is opened, a link shortened before an emoji, and sending plus deleting a
 * conversation, where the delete service is run by hand from the intent the activity queued.
 */
package it.tallarel.android.fenix2.messages

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import android.app.AlertDialog
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.Screen
import it.tallarel.android.fenix2.StandIn
import it.tallarel.android.fenix2.data.model.Account
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The drawer's Messages: conversations, one opened, a message sent, a conversation deleted. */
@RunWith(RobolectricTestRunner::class)
class ConversationsActivityTest {

    private lateinit var alice: Account
    /**
     * A getter, so each access reads FenixApp.database at that moment rather than holding one
     * instance for the whole test.
     */
    private val messages get() = FenixApp.database.directMessages

    @Before
    fun setUp() {
        StandIn.reset()
        alice = StandIn.signIn("alice")
        val bob = FenixApp.api.twitterClient(StandIn.account("bob"))
        // Bob's two messages are unread for alice. Her reply here becomes that conversation's last
        // text, so bob's row shows here with a count of 2.
        bob.sendMessage(alice.id, "are you there?")
        bob.sendMessage(alice.id, "ping")
        FenixApp.api.twitterClient(alice).sendMessage(StandIn.server.userId("bob"), "here")
        // Carol's single message is sent last, so her conversation is listed first with a count of
        // 1.
        FenixApp.api.twitterClient(StandIn.account("carol")).sendMessage(alice.id, "hello from carol")
    }

    /** Opens Messages as the drawer does, and pulls to refresh. */
    private fun conversations(): View {
        val app = RuntimeEnvironment.getApplication()
        val root = Robolectric.buildActivity(ConversationsActivity::class.java, Intent(app, ConversationsActivity::class.java))
                .setup().get().window.decorView
        Screen.pullToRefresh(root)
        // Carol's message is the last one sent, so seeing it is taken as the refreshed list being
        // complete.
        StandIn.idleUntil { "hello from carol" in Screen.texts(root) }
        return root
    }

    /** Taps the conversation with the user and opens the screen it starts. */
    private fun open(conversations: View, name: String): ActivityController<ConversationDetailActivity> {
        Screen.click(conversations, name)
        // The started intent is read from the application's shadow rather than from an activity's.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        return Robolectric.buildActivity(ConversationDetailActivity::class.java, intent).setup()
    }

    /** Each conversation row: name, last message and unread count (null when not shown). */
    private fun rows(root: View) = Screen.find(root, RecyclerView::class.java)!!.let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
            listOf(R.id.username, R.id.text, R.id.unread_count).map { row.findViewById<TextView>(it).takeIf { it.isShown }?.text?.toString() }
        }
    }

    @Test
    fun conversationsShowUnreadCountsAndOpeningOneMarksItRead() {
        val root = conversations()
        // Carol's row comes first with 1 unread. Bob's shows alice's own last reply and his 2
        // unread messages.
        assertEquals(listOf(listOf("Carol Verdi", "hello from carol", "1"), listOf("Bob Bianchi", "here", "2")), rows(root))

        val conversation = open(root, "Bob Bianchi")
        StandIn.idleUntil { "are you there?" in Screen.texts(conversation.get().window.decorView) }
        // Pausing the detail screen comes before the waits that expect bob's messages marked read:
        // the total unread count drops from 3 to 1, which is carol's.
        conversation.pause()

        StandIn.idleUntil { messages.getUnreadCount(alice.id).toBlocking().first() == 1 }
        // Bob's row loses its badge, so its third entry turns null while carol's row keeps its
        // count.
        StandIn.idleUntil { rows(root)[1] == listOf("Bob Bianchi", "here", null) }
        assertEquals(listOf("Carol Verdi", "hello from carol", "1"), rows(root)[0])
    }

    @Test
    fun aLinkFollowedByAnEmojiShowsItsShortAddress() {
        // The trailing escapes form one emoji written as a UTF-16 surrogate pair. Sent after
        // setUp's messages, this is bob's newest message and puts his conversation at the top.
        FenixApp.api.twitterClient(StandIn.account("bob")).sendMessage(alice.id, "see https://www.example.com \uD83D\uDE42")
        val root = conversations()
        // The row shows the link without its scheme and www prefix, and the emoji after it stays
        // intact.
        assertEquals(listOf("Bob Bianchi", "see example.com \uD83D\uDE42"), rows(root)[0].take(2))
    }

    @Test
    fun sentMessageReachesBobAndDeletingRemovesTheConversation() {
        val root = conversations()
        val conversation = open(root, "Bob Bianchi").get()
        conversation.findViewById<EditText>(R.id.message).setText("see you at noon")
        conversation.findViewById<View>(R.id.send).performClick()

        val bob = StandIn.account("bob")
        // The sent message must first appear in the local store for the alice and bob pair; bob's
        // client must then list it as his newest.
        StandIn.idleUntil { messages.getImmediate(alice.id, bob.id).any { it.text == "see you at noon" } }
        assertEquals("see you at noon", FenixApp.api.twitterClient(bob).getDirectMessages().first().text)

        shadowOf(conversation).clickMenuItem(R.id.action_delete_conversation)
        StandIn.idleUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the dialog finishes the detail activity and queues DeleteConversationService,
        // which Robolectric does not run on its own; the test handles its intent by hand.
        StandIn.idleUntil { conversation.isFinishing }
        Robolectric.buildIntentService(DeleteConversationService::class.java, shadowOf(conversation).nextStartedService)
                .create().handleIntent()

        assertTrue(messages.getImmediate(alice.id, bob.id).isEmpty())
        // Only carol's message remains on alice's side of the server, so the whole bob
        // conversation was deleted there too.
        assertEquals(listOf("hello from carol"), FenixApp.api.twitterClient(alice).getDirectMessages().map { it.text })
        // The conversations list, still open from before, must drop bob's row without being
        // refreshed again.
        StandIn.idleUntil { "Bob Bianchi" !in Screen.texts(root) }
    }
}
