/*
 * Checks that two profile edits in a row each reach the server without undoing the other. edit()
 * opens the editor dialog from the menu, sets one field, lets the caller act in the dialog, then
 * presses Save. The first edit sets the location and waits for the server to hold it. The second
 * sets the description and picks a new avatar through an activity result the test delivers. The
 * final read must hold both texts and an avatar address containing /2/.
 */
package it.tallarel.android.fenix2.profile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
class ProfileActivityTest {

    @Before
    fun setUp() {
        StandIn.reset()
    }

    @Test
    fun twoEditsInARowKeepEachOthersFieldsAndANewAvatar() {
        val alice = StandIn.signIn("alice")
        val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        val standIn = FenixApp.api.twitterClient(alice)

        edit(activity, R.id.location, "Turin, Italy")
        // Waits for the first save to reach the server before the second edit opens, so the two
        // saves run one after the other.
        StandIn.idleUntil { standIn.accountInfo().location == "Turin, Italy" }
        edit(activity, R.id.description, "Reads everything, twice.") { dialog ->
            dialog.findViewById<android.view.View>(R.id.profile_image)!!.performClick()
            // Tapping the picture starts an activity for result; its request is answered with a
            // 64x64 PNG, as if the user had picked it.
            val pick = shadowOf(activity).nextStartedActivityForResult
            val picture = File(RuntimeEnvironment.getApplication().cacheDir, "avatar.png")
            ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", picture)
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        }

        StandIn.idleUntil { standIn.accountInfo().description == "Reads everything, twice." }
        val user = standIn.accountInfo()
        assertEquals("Turin, Italy", user.location)
        // The avatar address is passed as the failure message, so a mismatch shows what was
        // returned.
        assertTrue(user.profileImageURL, "/2/" in user.profileImageURL)
    }

    /** Edit profile from the menu: one field changed, anything else done in the dialog, Save. */
    private fun edit(activity: ProfileActivity, field: Int, value: String, more: (AlertDialog) -> Unit = {}) {
        shadowOf(activity).clickMenuItem(R.id.action_edit_profile)
        StandIn.idleUntil { true }
        // last() takes the newest ProfileEditorDialog fragment when more than one is held by the
        // fragment manager.
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<ProfileEditorDialog>().last().dialog as AlertDialog
        dialog.findViewById<EditText>(field)!!.setText(value)
        // Runs after the field is set and before Save, so anything done here, such as the avatar
        // pick, belongs to this save.
        more(dialog)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StandIn.idleUntil { true }
    }
}
