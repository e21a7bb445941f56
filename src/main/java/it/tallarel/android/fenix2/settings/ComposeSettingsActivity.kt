/*
 * Builds the compose settings screen, where the user picks when an undo popup appears after
 * posting and how many seconds the send waits. Each choice is written straight into
 * FenixApp.settings through the callbacks. The popup drop-down's callback also turns the interval
 * picker on or off. On Android M and later, it sends the user to the system overlay-permission
 * page when the popup is switched on and drawing over other apps is not yet allowed.
 */
package it.tallarel.android.fenix2.settings

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.MenuItem
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.compose.ComposeUndo
import it.tallarel.android.fenix2.util.applyCurrentTheme
import it.tallarel.android.utils.extension.longToast

import kotlinx.android.synthetic.main.activity_settings_sync.*

class ComposeSettingsActivity : AppCompatActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		applyCurrentTheme()
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_settings_sync)
		setSupportActionBar(toolbar)

		supportActionBar?.apply {
			setDisplayHomeAsUpEnabled(true)
			title = getString(R.string.compose)
		}

		val helpText = layoutInflater.inflate(R.layout.view_setting_hint, content, false) as TextView
		helpText.text = "Fenix can wait a few seconds before posting a tweet, giving you the time to review and edit it if necessary."
		content.addView(helpText)


        // Each pair is the number of seconds to store plus its label, so picking the "10 seconds"
        // entry passes 10 to the setter lambda.
        val values = SettingValues(this, R.string.undo_interval, listOf(
                5 to getString(R.string.seconds, 5),
                10 to getString(R.string.seconds, 10),
                15 to getString(R.string.seconds, 15),
                20 to getString(R.string.seconds, 20)
		), FenixApp.settings.composeUndoInterval,
                { FenixApp.settings.composeUndoInterval = it})

		val showPopupSetting = SettingDropDown(this, R.string.show_undo_send_popup, ComposeUndo.values(),
				FenixApp.settings.composeUndo) {
			FenixApp.settings.composeUndo = it
			// A delay interval only has meaning when the popup can appear, so choosing NEVER greys
			// the picker out.
			values.isEnabled = it != ComposeUndo.NEVER

			// The undo popup is drawn over other apps, so it needs the overlay permission
			if (it != ComposeUndo.NEVER && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (!Settings.canDrawOverlays(this)) {
					longToast("Enable this permission to show the Undo Send popup")
					// The package URI opens the overlay permission page for this app directly,
					// rather than the list of all apps.
					startActivityForResult(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")), 333)
				}
			}
		}

		// This sets the picker's state from the stored value when the screen opens, before the
		// user makes any selection; `values` is declared first because the drop-down callback
		// refers to it.
		values.isEnabled = FenixApp.settings.composeUndo != ComposeUndo.NEVER
		content.addView(showPopupSetting)
		content.addView(divider(content))
		content.addView(values)

		content.addView(separator())
	}


	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			// The toolbar's up arrow just closes this screen.
			android.R.id.home -> {
				finish()
				return true
			}
		}

		return super.onOptionsItemSelected(item)
	}
}
