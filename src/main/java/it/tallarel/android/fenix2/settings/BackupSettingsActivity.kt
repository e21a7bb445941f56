/*
 * Screen with two actions, back up and restore settings, plus a hint text. Backup turns
 * Backup.backup() into text, writes it to a timestamped file under an external cache folder and
 * offers it through a share chooser with a FileProvider URI. Restore opens the system document
 * picker. The chosen URI comes back in onActivityResult, which matches SELECT_FILE_CODE, reads the
 * whole document as text and hands it to Backup.restore, showing a toast for success or failure.
 */
package it.tallarel.android.fenix2.settings

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.backup.Backup
import it.tallarel.android.fenix2.util.applyCurrentTheme
import it.tallarel.android.utils.extension.shortToast
import kotlinx.android.synthetic.main.activity_settings_backup.*
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class BackupSettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView, ahead of any layout inflation.
        applyCurrentTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_backup)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.backup_and_restore)

        (layoutInflater.inflate(R.layout.view_setting_hint, content, false) as TextView).apply {
            // Inflated with attachToRoot false so content supplies the layout params, then added
            // explicitly.
            setText(R.string.backup_hint)
            content.addView(this)
        }

        content.addView(SubSetting(this, R.string.backup, onClick = ::backup))
        content.addView(divider(content))

        // The reference resolves to the no-argument restore; restore(Uri) runs only from
        // onActivityResult.
        content.addView(SubSetting(this, R.string.restore, onClick = ::restore))
        content.addView(divider(content))

        content.addView(separator())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == android.R.id.home) {
            finish()
            true
        } else
            super.onOptionsItemSelected(item)

    private fun backup() {
        val backup = Backup.backup()
        // Takes the first external cache dir from ContextCompat, else externalCacheDir; mkdirs
        // creates backup_cache when it is missing.
        val cacheFolder = File(ContextCompat.getExternalCacheDirs(this).firstOrNull()
            ?: externalCacheDir, "backup_cache").apply { mkdirs() }

        // The name uses yyyyMMdd_HHmmss in the default locale, so backups made in different
        // seconds get different files; the content is backup.toString().
        val backupFile = File(cacheFolder, "backup_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())}.fenix2")
            .let { file ->
                FileOutputStream(file).use { output ->
                    file.writeText(backup.toString())
                }
                file
            }
        startActivity(ShareCompat.IntentBuilder.from(this)
            .setType("application/json")
            .setStream(FileProvider.getUriForFile(this, "it.tallarel.android.fenix2.fileprovider", backupFile))
            .createChooserIntent())
    }

    private fun restore() {
        Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // Any MIME type is accepted; Backup.restore decides whether the content is usable.
            type = "*/*"
        }.let {
            try {
                startActivityForResult(it, SELECT_FILE_CODE)
            } catch (e: ActivityNotFoundException) {
                // Thrown when no app can handle ACTION_OPEN_DOCUMENT.
                shortToast("Cannot search for backup files.")
            }
        }
    }

    private fun restore(uri: Uri) {
        try {
            // A null stream turns into empty text, which still goes to Backup.restore; use closes
            // the reader.
            val backupContent = contentResolver.openInputStream(uri)?.reader()?.use { it.readText() } ?: ""
            if (Backup.restore(backupContent)) {
                shortToast(R.string.settings_restored)
            } else {
                shortToast(R.string.restore_failed)
            }
        } catch (e: FileNotFoundException) {
            shortToast(R.string.restore_failed)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        // Cancelled picks and results without a URI are ignored.
        if (requestCode == SELECT_FILE_CODE
            && resultCode == Activity.RESULT_OK
            && resultData?.data != null) {

            restore(resultData.data!!)
        }
    }

    companion object {
        /**
         * Links the picker launch in restore() to its result in onActivityResult.
         */
        private const val SELECT_FILE_CODE = 11
    }
}
