/*
 * Builds the sync and data-usage settings screen in code by appending hints, rows, dividers and
 * separators to the content container in a fixed order. Each row writes its new value straight
 * into FenixApp.settings. Before any edit, the screen records the refresh interval and the media
 * preview, web preview and autoplay flags. onDestroy compares these saved values with the current
 * settings. It reschedules background sync or dispatches a style change only when something
 * differs.
 */
package it.tallarel.android.fenix2.settings

import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.sync.SyncScheduler
import it.tallarel.android.fenix2.util.applyCurrentTheme
import kotlinx.android.synthetic.main.activity_settings_sync.*

class SyncSettingsActivity : AppCompatActivity() {

    // The hint is inflated against content with attachToRoot false, so it gets the parent's layout
    // params. It is then appended explicitly at the current end of the list.
    private fun addHint(text: String) {
        val hint = layoutInflater.inflate(R.layout.view_setting_hint, content,
                false) as TextView
        hint.text = text
        content.addView(hint)
    }

    // Stays null until onCreate reads it. If it is still null in onDestroy, sync is rescheduled
    // anyway.
    private var currentRefreshInterval: Int? = null
    // These three are read when the activity is constructed, before any row can change them, so
    // they hold the values the screen opened with.
    private val currentMediaPreview = FenixApp.settings.showMediaPreviews
    private val currentWebPreview = FenixApp.settings.showWebPreviews
    private val currentAutoplay = FenixApp.settings.autoplayMedia

    private fun refreshInterval() {
        addHint("Your account data, favorite users and columns tweets can be automatically updated in the background, when the app is not running.")
        // Each pair maps minutes to a label, with 0 standing for disabled. The stored interval is
        // passed as the current selection.
        val values = SettingValues(this, R.string.update_interval,
                listOf(
                        0 to getString(R.string.disabled),
                        2 to getString(R.string.minutes, 2),
                        5 to getString(R.string.minutes, 5),
                        10 to getString(R.string.minutes, 10),
                        20 to getString(R.string.minutes, 20),
                        30 to getString(R.string.minutes, 30),
                        60 to resources.getQuantityString(R.plurals.hours, 1, 1),
                        120 to resources.getQuantityString(R.plurals.hours, 2, 2),
                        360 to resources.getQuantityString(R.plurals.hours, 6, 6),
                        720 to resources.getQuantityString(R.plurals.hours, 12, 12)
                ),
                FenixApp.settings.refreshInterval,
                onChange = {
                    FenixApp.settings.refreshInterval = it
                }
        )
        content.addView(values)
    }

    private fun tweetMarker() {
        addHint("Sync your columns reading position across different devices and apps (powered by Tweet Marker).")
        val tweetMarker = SettingFlag(this, R.string.sync_reading_position,
                FenixApp.settings.syncReadingPosition,
                onChange = {
                    FenixApp.settings.syncReadingPosition = it
                })
        content.addView(tweetMarker)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // The theme is applied before super.onCreate so that views inflated afterwards use it.
        applyCurrentTheme()

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings_sync)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "${getString(R.string.sync_and_data_usage)}"

        // The snapshot is taken before the interval row is built, so any later choice can be
        // compared with it.
        currentRefreshInterval = FenixApp.settings.refreshInterval

        refreshInterval()

        content.addView(divider(content))

        SettingFlag(this, R.string.refresh_on_launch, FenixApp.settings.refreshOnLaunch, {
            FenixApp.settings.refreshOnLaunch = it
        }).let {
            content.addView(it)
        }

        content.addView(divider(content))
        tweetMarker()

        content.addView(separator(32))
        // The choices are the PreloadMediaSetting constants in their declaration order.
        SettingDropDown(this,
                R.string.preload_images,
                PreloadMediaSetting.values(),
                FenixApp.settings.preloadMedia,
                onChange = {
                    FenixApp.settings.preloadMedia = it
                }).let {
            content.addView(it)
        }


        content.addView(separator(32))
        SettingFlag(this, R.string.show_media_previews, FenixApp.settings.showMediaPreviews, {
            FenixApp.settings.showMediaPreviews = it
        }).let {
            content.addView(it)
        }

        content.addView(divider(content))
        SettingFlag(this, R.string.show_web_previews, FenixApp.settings.showWebPreviews, {
            FenixApp.settings.showWebPreviews = it
        }).let {
            content.addView(it)
        }

        content.addView(divider(content))
        SettingFlag(this, R.string.autoplay_media, FenixApp.settings.autoplayMedia, {
            FenixApp.settings.autoplayMedia = it
        }).let {
            content.addView(it)
        }

        content.addView(separator())
    }

    override fun onDestroy() {
        super.onDestroy()
        // A change such as 30 to 60 reschedules the sync. Picking 30 again leaves it at 30, and
        // nothing is rescheduled.
        if (currentRefreshInterval == null || currentRefreshInterval != FenixApp.settings.refreshInterval) {
            SyncScheduler.scheduleSync(this)
        }
        // Any one differing flag triggers a single dispatchStyleChange. Toggling a flag and then
        // restoring it leaves it equal to the snapshot, so nothing is dispatched.
        if (currentWebPreview != FenixApp.settings.showWebPreviews ||
                currentMediaPreview != FenixApp.settings.showMediaPreviews ||
                currentAutoplay != FenixApp.settings.autoplayMedia)
            FenixApp.settings.dispatchStyleChange()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The action bar's Up arrow simply finishes the activity, which leads to the onDestroy
            // checks above.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
