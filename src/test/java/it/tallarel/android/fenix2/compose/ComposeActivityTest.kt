package it.tallarel.android.fenix2.compose

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.StandIn
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ComposeActivityTest {

    @Before
    fun setUp() {
        StandIn.reset()
    }

    @Test
    fun fourPicturesWithAltTextArePosted() {
        StandIn.signIn("alice")
        val activity = Robolectric.buildActivity(ComposeActivity::class.java).setup().get()
        val attachments = activity.findViewById<RecyclerView>(R.id.attachments)
        for (i in 1..4) {
            activity.findViewById<android.view.View>(R.id.attachMediaButton).performClick()
            activity.findViewById<android.view.View>(R.id.launchGallery).performClick()
            val pick = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture(i))))
            StandIn.idleUntil { attachments.adapter!!.itemCount == i }
        }
        for (i in 0..3) {
            attachments.scrollToPosition(i)
            StandIn.idleUntil { attachments.findViewHolderForAdapterPosition(i) != null }
            attachments.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<android.view.View>(R.id.editDescription).performClick()
            val dialog = dialog(activity, "alt_text_dialog")
            dialog.findViewById<EditText>(R.id.text).setText("Picture ${i + 1}")
            (dialog as android.app.AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        }
        activity.findViewById<EditText>(R.id.composeText).setText("Four pictures")
        activity.findViewById<android.view.View>(R.id.sendButton).performClick()
        runService()

        val posted = alice().getAccountStatuses().first()
        assertEquals(listOf("Picture 1", "Picture 2", "Picture 3", "Picture 4"), posted.mediaEntities.map { it.extAltText })
    }

    @Test
    fun aTextJustOverTheLimitIsPostedAsAThreadOfTwo() {
        StandIn.signIn("alice")
        val activity = Robolectric.buildActivity(ComposeActivity::class.java).setup().get()
        // 283 characters: with the "1/ " prefix, all but the last word fill 280.
        val text = "four " + (1..39).joinToString(" ") { "word%02d".format(it) } + " final"
        activity.findViewById<EditText>(R.id.composeText).setText(text)
        activity.findViewById<android.view.View>(R.id.sendButton).performClick()
        (dialog(activity, null) as androidx.appcompat.app.AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        runService()

        val (second, first) = alice().getAccountStatuses().take(2)
        assertEquals("1/ " + text.removeSuffix(" final"), first.text)
        assertEquals("2/ final", second.text)
        assertEquals(first.id, second.inReplyToStatusId)
    }

    private fun alice() = FenixApp.api.twitterClient(StandIn.account("alice"))

    private fun picture(i: Int): File {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "picked-$i.png")
        ImageIO.write(BufferedImage(40 * i, 30, BufferedImage.TYPE_INT_RGB), "png", file)
        return file
    }

    private fun dialog(activity: androidx.fragment.app.FragmentActivity, tag: String?): Dialog {
        StandIn.idleUntil { true }
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last { tag == null || it.tag == tag }
        return fragment.dialog!!
    }

    /** Runs the service the activity started, as Android does, until its work is done. */
    private fun runService() {
        StandIn.idleUntil { true }
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        val service = Robolectric.buildService(Class.forName(intent.component!!.className).asSubclass(android.app.Service::class.java), intent)
        service.create().startCommand(0, 1)
        StandIn.idleUntil { shadowOf(service.get()).isStoppedBySelf }
    }
}
