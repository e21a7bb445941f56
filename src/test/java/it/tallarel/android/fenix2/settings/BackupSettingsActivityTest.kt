/*
 * Checks the backup and restore screen under Robolectric. In one test, settings and a keyword
 * filter are backed up to a shared file, changed, and then restored from that file; in the other,
 * a truncated backup file is rejected and nothing changes. Each test signs in alice and clears the
 * FileProvider cache. BackupSettingsActivity is reached through openBackup, which taps its row in
 * SettingsActivity. restore answers the document picker's result with a chosen Uri, and the
 * outcome is read from the latest toast, FenixApp.settings and the filter store.
 */
package it.tallarel.android.fenix2.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.Screen
import it.tallarel.android.fenix2.StandIn
import it.tallarel.android.fenix2.filters.Filter
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Settings › Backup and restore: the backup file is shared, and a picked file restored. */
@RunWith(RobolectricTestRunner::class)
class BackupSettingsActivityTest {

    /**
     * A getter, so every use reads FenixApp.settings anew.
     */
    private val settings get() = FenixApp.settings

    @Before
    fun setUp() {
        StandIn.reset()
        StandIn.signIn("alice")
        // FileProvider keeps the folders of its first use in this JVM; each test has new ones.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Opens Settings, then its Backup and restore row. */
    private fun openBackup(): Activity {
        val settingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The row is below the fold: scroll down to it.
        settingsActivity.findViewById<RecyclerView>(R.id.list).scrollToPosition(6)
        // Waits until the row's text is on screen before tapping it.
        StandIn.idleUntil { "Backup and restore" in Screen.texts(settingsActivity.window.decorView) }
        Screen.click(settingsActivity.window.decorView, "Backup and restore")
        // The tap started BackupSettingsActivity; that intent is taken from the shadow and built
        // into a fully set-up activity.
        return Robolectric.buildActivity(BackupSettingsActivity::class.java,
                shadowOf(settingsActivity).nextStartedActivity).setup().get()
    }

    /** Taps Restore and picks the file in the document picker it opens. */
    private fun restore(activity: Activity, file: Uri) {
        Screen.click(activity.window.decorView, "Restore")
        // Tapping Restore must start an activity for a result; the assertion below checks that it
        // is the document picker.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // Delivers RESULT_OK with the file's Uri as its data, as the picker would after a pick.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(file))
    }

    @Test
    fun backedUpSettingsAreRestoredAfterAChange() {
        // These values differ from the ones set after the backup, so the restore shows in each of
        // them.
        settings.fontSize = FontSize.BIG
        settings.refreshInterval = 30
        FenixApp.database.filters.add(Filter.Keyword(keyword = "spoiler"))
        val backup = openBackup()

        Screen.click(backup.window.decorView, "Back up")
        // The started intent wraps the share intent in EXTRA_INTENT, as a chooser does; the !!
        // fails if it is absent.
        val share = shadowOf(backup).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val shared = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared file is served through the app's own FileProvider authority.
        assertEquals("it.tallarel.android.fenix2.fileprovider", shared.authority)
        settings.fontSize = FontSize.SMALL
        settings.refreshInterval = 60
        // Deletes every filter, so only the restore can bring the keyword back.
        FenixApp.database.filters.getFiltersImmediate().forEach { FenixApp.database.filters.delete(it.id) }
        restore(backup, shared)

        assertEquals("Settings restored", ShadowToast.getTextOfLatestToast())
        assertEquals(FontSize.BIG, settings.fontSize)
        assertEquals(30, settings.refreshInterval)
        // The restored filter is compared through its toString.
        assertEquals(listOf("spoiler"), FenixApp.database.filters.getFiltersImmediate().map { it.toString() })
    }

    @Test
    fun corruptFileFailsAndChangesNothing() {
        settings.fontSize = FontSize.BIG
        val backup = openBackup()
        val corrupt = File(backup.cacheDir, "corrupt.fenix2").apply {
            // The JSON breaks off in the middle of a string, so parsing must fail.
            writeText("{\"fenix2_backup_version\": 1, \"appearance\": {\"font_size\": \"SMA")
        }

        restore(backup, Uri.fromFile(corrupt))

        assertEquals("Restore failed", ShadowToast.getTextOfLatestToast())
        // A failed restore keeps the value set before it.
        assertEquals(FontSize.BIG, settings.fontSize)
    }
}
