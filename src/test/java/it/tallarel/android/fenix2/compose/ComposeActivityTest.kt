/*
 * Tests the compose flow from end to end: the compose button on MainActivity, the choice of
 * posting account, four pictures with alt text, a long text split into a numbered reply thread, a
 * draft saved on back and loaded again, the undo popup, and text shared in from another app.
 * Sending does not post by itself: the tests take the service the app started from the shadow
 * application, build it with Robolectric, and wait until it stops itself. Only then are the posted
 * statuses read back through each account's client. Dialogs are reached as the last DialogFragment
 * of the activity, and the scheduler hook set by the undo test is undone in tearDown.
 */
package it.tallarel.android.fenix2.compose

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.StandIn
import it.tallarel.android.fenix2.columns.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import rx.plugins.RxJavaHooks
import rx.schedulers.TestScheduler
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ComposeActivityTest {
    /**
     * The current test's application, used for its cache directory, its package manager and its
     * queue of started services.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandIn.reset()
    }

    @After
    fun tearDown() {
        // Removes the TestScheduler hook set in undoInTheUndoWindowPostsNothing, which would
        // otherwise stay in place for later tests.
        RxJavaHooks.reset()
    }

    @Test
    fun theComposeButtonPostsAsTheChosenAccount() {
        val bob = StandIn.signIn("bob")
        StandIn.signIn("alice")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.composeButton).performClick()
        val compose = Robolectric.buildActivity(ComposeActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val accounts = compose.findViewById<RecyclerView>(R.id.accounts)
        // Two signed-in accounts give two avatar rows.
        StandIn.idleUntil { accounts.adapter?.itemCount == 2 }
        // bob's avatar joins the tweeting accounts, alice's (the current one) leaves them.
        val adapter = accounts.adapter as ComposeAccountAdapter
        // Clicks bob's row first and then the other account's row; findPosition takes a predicate
        // over the adapter's accounts.
        for (i in listOf(adapter.findPosition { it == bob }, adapter.findPosition { it != bob })) {
            // A row may not be bound yet, so each click waits for its view holder.
            StandIn.idleUntil { accounts.findViewHolderForAdapterPosition(i) != null }
            accounts.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
        }
        compose.findViewById<EditText>(R.id.composeText).setText("Posted as bob")
        compose.findViewById<View>(R.id.sendButton).performClick()
        // Clicking send only starts a service; the status exists once runService returns.
        runService()

        // The list comes newest first, so first() is the status just posted.
        assertEquals("Posted as bob", client("bob").getAccountStatuses().first().text)
        assertTrue(client("alice").getAccountStatuses().none { it.text == "Posted as bob" })
    }

    @Test
    fun fourPicturesWithAltTextArePosted() {
        StandIn.signIn("alice")
        val activity = Robolectric.buildActivity(ComposeActivity::class.java).setup().get()
        val attachments = activity.findViewById<RecyclerView>(R.id.attachments)
        // Each round taps attach and then gallery, and answers the gallery request with a file URI
        // as a picker would; the wait makes sure attachment i is in before the next round starts.
        for (i in 1..4) {
            activity.findViewById<View>(R.id.attachMediaButton).performClick()
            activity.findViewById<View>(R.id.launchGallery).performClick()
            val pick = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture(i))))
            StandIn.idleUntil { attachments.adapter!!.itemCount == i }
        }
        for (i in 0..3) {
            // Scrolling makes sure the view holder at i is bound before its editDescription button
            // is clicked.
            attachments.scrollToPosition(i)
            StandIn.idleUntil { attachments.findViewHolderForAdapterPosition(i) != null }
            attachments.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(R.id.editDescription).performClick()
            // The description dialog is the platform AlertDialog, while the thread-confirm dialog
            // below is the appcompat one.
            val dialog = dialog(activity) as AlertDialog
            dialog.findViewById<EditText>(R.id.text).setText("Picture ${i + 1}")
            dialog.getButton(Dialog.BUTTON_POSITIVE).performClick()
        }
        activity.findViewById<EditText>(R.id.composeText).setText("Four pictures")
        activity.findViewById<View>(R.id.sendButton).performClick()
        runService()

        val posted = client("alice").getAccountStatuses().first()
        // Alt texts come back in the order the pictures were attached.
        assertEquals(listOf("Picture 1", "Picture 2", "Picture 3", "Picture 4"), posted.mediaEntities.map { it.extAltText })
    }

    @Test
    fun aTextJustOverTheLimitIsPostedAsAThreadOfTwo() {
        StandIn.signIn("alice")
        val activity = Robolectric.buildActivity(ComposeActivity::class.java).setup().get()
        // 283 characters: with the "1/ " prefix, all but the last word fill 280.
        val text = "four " + (1..39).joinToString(" ") { "word%02d".format(it) } + " final"
        activity.findViewById<EditText>(R.id.composeText).setText(text)
        activity.findViewById<View>(R.id.sendButton).performClick()
        (dialog(activity) as androidx.appcompat.app.AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        runService()

        // Newest first, so the reply part comes back before the part it answers.
        val (second, first) = client("alice").getAccountStatuses().take(2)
        assertEquals("1/ " + text.removeSuffix(" final"), first.text)
        assertEquals("2/ final", second.text)
        // The second part replies to the first, which links the two into a thread.
        assertEquals(first.id, second.inReplyToStatusId)
    }

    @Test
    fun backSavesADraftThatTheDraftsDialogLoadsBack() {
        StandIn.signIn("alice")
        val first = Robolectric.buildActivity(ComposeActivity::class.java).setup().get()
        first.findViewById<EditText>(R.id.composeText).setText("Finish me later")
        // Back with unsent text asks a question; the positive button keeps the text as a draft and
        // lets the activity finish.
        first.onBackPressed()
        (dialog(first) as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        StandIn.idleUntil { first.isFinishing }

        val second = Robolectric.buildActivity(ComposeActivity::class.java).setup().get()
        shadowOf(second).clickMenuItem(R.id.action_drafts)
        val list = dialog(second).findViewById<ListView>(R.id.list)
        // Exactly one draft is stored, the one just saved.
        StandIn.idleUntil { list.adapter.count == 1 }
        list.performItemClick(null, 0, 0)
        StandIn.idleUntil { true }
        assertEquals("Finish me later", second.findViewById<EditText>(R.id.composeText).text.toString())
    }

    @Test
    fun undoInTheUndoWindowPostsNothing() {
        val timer = TestScheduler()
        // Timers on the computation scheduler now run on timer, which moves only when advanced by
        // hand.
        RxJavaHooks.setOnComputationScheduler { timer }
        FenixApp.settings.composeUndo = ComposeUndo.TWEETS_AND_REPLIES
        // Undo is switched on for tweets and replies, and the overlay permission is granted so
        // that the service can show its popup window.
        ShadowSettings.setCanDrawOverlays(true)
        StandIn.signIn("alice")
        // The status count before sending; the last check needs it unchanged.
        val posted = client("alice").getAccountStatuses().size
        val activity = Robolectric.buildActivity(ComposeActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.composeText).setText("Second thoughts")
        activity.findViewById<View>(R.id.sendButton).performClick()
        // The service is only started, not run to its end, so the undo popup stays open.
        val undo = startService()

        // The popup is the last view added to the service's window manager.
        val popup = Shadow.extract<ShadowWindowManagerImpl>(undo.get().getSystemService(WindowManager::class.java)).views.last()
        popup.findViewById<View>(R.id.undo).performClick()
        // Moves the scheduler one minute on, so any timed step due within that minute runs now.
        timer.advanceTimeBy(1, TimeUnit.MINUTES)
        StandIn.idleUntil { shadowOf(undo.get()).isStoppedBySelf }
        // No further service was started after undo was pressed.
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(posted, client("alice").getAccountStatuses().size)
    }

    @Test
    fun sharedTextOpensComposePrefilled() {
        StandIn.signIn("alice")
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Worth reading")
        // single() throws unless exactly one activity resolves a text/plain ACTION_SEND.
        val target = app.packageManager.queryIntentActivities(share, 0).single().activityInfo
        // The share intent is aimed at that activity explicitly, as the system would deliver it.
        val activity = Robolectric.buildActivity(ComposeActivity::class.java, share.setClassName(target.packageName, target.name)).setup().get()
        assertEquals("Worth reading", activity.findViewById<EditText>(R.id.composeText).text.toString())
    }

    private fun client(screenName: String) = FenixApp.api.twitterClient(StandIn.account(screenName))

    private fun picture(i: Int): File {
        val file = File(app.cacheDir, "picked-$i.png")
        // A PNG of 40·i by 30 pixels, so the four pictures are 40, 80, 120 and 160 pixels wide.
        ImageIO.write(BufferedImage(40 * i, 30, BufferedImage.TYPE_INT_RGB), "png", file)
        return file
    }

    /** The dialog the activity shows last. */
    private fun dialog(activity: FragmentActivity): Dialog {
        StandIn.idleUntil { true }
        // After idling, the last DialogFragment held by the fragment manager is taken to be the
        // one just shown.
        return activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last().dialog!!
    }

    /** Creates and starts the service the app started, as Android does. */
    private fun startService(): ServiceController<out Service> {
        StandIn.idleUntil { true }
        val intent = shadowOf(app).nextStartedService
        // The class named in the intent's component is loaded by name; create() followed by
        // startCommand(0, 1) keeps the system's create-then-start order, with flags 0 and start id
        // 1.
        return Robolectric.buildService(Class.forName(intent.component!!.className).asSubclass(Service::class.java), intent)
                .create().startCommand(0, 1)
    }

    /** Runs the service the app started until its work is done. */
    private fun runService() {
        val service = startService()
        // Waits until the service calls stopSelf, which marks its work as done.
        StandIn.idleUntil { shadowOf(service.get()).isStoppedBySelf }
    }
}
