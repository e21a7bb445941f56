/*
 * Builds the gestures screen, where the user assigns an action to single tap, long press and
 * double tap on a tweet, and toggles the in-app browser. Each choice is saved to FenixApp.settings
 * as soon as it is made. The three gesture values are captured when the activity object is created
 * and compared with the stored values in onDestroy. A style change is broadcast only when a
 * gesture differs, so listeners refresh once rather than on every selection; the browser flag is
 * left out of that check.
 */
package it.tallarel.android.fenix2.settings

import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.tweet.TweetViewGestures.Action
import it.tallarel.android.fenix2.util.applyCurrentTheme

import kotlinx.android.synthetic.main.activity_settings_gestures.*

class GesturesSettingsActivity : AppCompatActivity() {

	// This initializer runs when the activity is constructed, before onCreate adds any drop-down,
	// so it records the values as they were before editing. Its order must match newValues,
	// because onDestroy compares the two lists by index.
	private val initialValues = listOf(
			FenixApp.settings.singleTapGesture,
			FenixApp.settings.doubleTapGesture,
			FenixApp.settings.longPressGesture
	)

	override fun onCreate(savedInstanceState: Bundle?) {
		applyCurrentTheme()
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_settings_gestures)
		setSupportActionBar(toolbar)

		supportActionBar?.apply {
			title = getString(R.string.gestures_and_actions)
			setDisplayHomeAsUpEnabled(true)
		}


		val helpText = layoutInflater.inflate(R.layout.view_setting_hint, content, false) as TextView
		helpText.text = "Tweak these gestures to customize how you interact with tweets."
		content.addView(helpText)
		// The on-screen order (single, long, double) differs from the snapshot order, which is
		// fine because both snapshot lists use the same order.
		content.addView(SettingDropDown(this, R.string.single_tap, Action.values(), FenixApp.settings.singleTapGesture) {
			FenixApp.settings.singleTapGesture = it
		})

		content.addView(divider(content))

		content.addView(SettingDropDown(this, R.string.long_press, Action.values(), FenixApp.settings.longPressGesture) {
			FenixApp.settings.longPressGesture = it
		})

		content.addView(divider(content))

		content.addView(SettingDropDown(this, R.string.double_tap, Action.values(), FenixApp.settings.doubleTapGesture) {
			FenixApp.settings.doubleTapGesture = it
		})

		content.addView(separator(32))

		content.addView(SettingFlag(this, R.string.use_in_app_browser, FenixApp.settings.useChromeCustomTabs) {
			FenixApp.settings.useChromeCustomTabs = it
		})

		content.addView(separator())
	}

	override fun onDestroy() {
		super.onDestroy()

		val newValues = listOf(
				FenixApp.settings.singleTapGesture,
				FenixApp.settings.doubleTapGesture,
				FenixApp.settings.longPressGesture
		)

		// Notify listeners only if any gesture changed while the screen was open
		if (initialValues.filterIndexed { index, action -> action != newValues[index] }.any()) {
			// For example, changing single tap and then changing it back leaves both lists equal,
			// so nothing is dispatched.
			FenixApp.settings.dispatchStyleChange()
		}
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			android.R.id.home -> {
				finish()
				return true
			}
		}

		return super.onOptionsItemSelected(item)
	}

}
