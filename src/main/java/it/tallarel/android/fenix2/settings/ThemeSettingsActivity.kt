/*
 * Builds the theme settings screen: onCreate applies the current theme, inflates the layout, then
 * adds rows to the content container for the default theme, night theme, system night mode,
 * automatic night mode and its start and end times. Each row writes its choice into
 * FenixApp.settings. Rows that change appearance then recreate the activity and call
 * dispatchStyleChange; the automatic night flag and the times only store their values. The up
 * arrow closes the screen.
 */
package it.tallarel.android.fenix2.settings

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.theme.nightThemez
import it.tallarel.android.fenix2.theme.themez
import it.tallarel.android.fenix2.util.applyCurrentTheme
import kotlinx.android.synthetic.main.activity_settings_theme.*

class ThemeSettingsActivity : AppCompatActivity() {

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView, because a theme set after the views are
        // inflated does not restyle them.
        applyCurrentTheme()

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_theme)

        setSupportActionBar(toolbar)

        supportActionBar?.apply {
            title = getString(R.string.theme)
            setDisplayHomeAsUpEnabled(true)
        }

        content.addView(SubSetting(this, R.string.default_theme) {
            ThemeSelectionDialog()
                    .apply {
                        setClickListener { _, theme ->
                            FenixApp.settings.currentTheme = themez.indexOf(theme)
                            // recreate runs onCreate again, so applyCurrentTheme picks up the new
                            // setting.
                            recreate()
                            FenixApp.settings.dispatchStyleChange()
                        }
                    }
                    .show(supportFragmentManager, null)
        })

        content.addView(divider(content))
        content.addView(SubSetting(this, R.string.night_theme) {
            NightThemeSelectionDialog()
                    .apply {
                        setClickListener { _, nightTheme ->
                            FenixApp.settings.nightModeTheme = nightThemez.indexOf(nightTheme)
                            recreate()
                            FenixApp.settings.dispatchStyleChange()
                        }
                    }
                    .show(supportFragmentManager, null)
            })

        content.addView(separator())
        // Unlike the automatic night flag below, this toggle recreates the screen, since it
        // changes the theme shown right away.
        content.addView(SettingFlag(this, R.string.system_night_mode,
                FenixApp.settings.systemNightMode,
                {
                    FenixApp.settings.systemNightMode = it
                    recreate()
                    FenixApp.settings.dispatchStyleChange()
                }))

        content.addView(divider(content))
        content.addView(SettingFlag(this, R.string.auto_night_mode,
                FenixApp.settings.nightMode,
                {
                    FenixApp.settings.nightMode = it
                }))

        content.addView(divider(content))
        // A null stored start time falls back to the default, so the row always has a time to
        // show.
        content.addView(SettingTime(this, getString(R.string.night_mode_start),
                (FenixApp.settings.nightModeStart ?: FenixApp.settings.defaultNightModeStart),
                {
                    FenixApp.settings.nightModeStart = it
                }))

        content.addView(divider(content))
        content.addView(SettingTime(this, getString(R.string.night_mode_end),
                (FenixApp.settings.nightModeEnd ?: FenixApp.settings.defaultNightModeEnd),
                {
                    FenixApp.settings.nightModeEnd = it
                }))

        content.addView(separator())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
            when (item.itemId) {
                // The up arrow enabled on the action bar; finishing and returning true consumes
                // the event.
                android.R.id.home -> {
                    finish()
                    true
                }
                else -> super.onOptionsItemSelected(item)
            }
}
