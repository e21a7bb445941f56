/*
 * Picks the style resource for an Activity from the user's theme settings, applies it, and then
 * sets the recents-screen task colour. currentTheme chooses between the day and night themes using
 * the settings, the system night flag and a time window. applyCurrentTheme then picks one of that
 * theme's four styles by the activity's exact class. It must run before the activity inflates its
 * views, because setTheme only affects views inflated afterwards.
 */
package it.tallarel.android.fenix2.util

import android.app.Activity
import android.app.ActivityManager
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.detail.ThreadActivity
import it.tallarel.android.fenix2.detail.TweetDetailActivity
import it.tallarel.android.fenix2.images.ImageActivity
import it.tallarel.android.fenix2.images.SingleImageActivity
import it.tallarel.android.fenix2.profile.ProfileActivity
import it.tallarel.android.fenix2.theme.nightThemez
import it.tallarel.android.fenix2.theme.themez
import it.tallarel.android.fenix2.user.UserProfileActivity
import it.tallarel.android.fenix2.videos.VideoActivity
import it.tallarel.android.utils.between
import it.tallarel.android.utils.now

const val defaultTheme = 1
const val defaultMainColor = 1
const val defaultNightTheme = 12

/**
 * These lists are matched by exact class in applyCurrentTheme, so a subclass of a listed activity
 * gets the main style.
 */
private val swipableActivities = listOf(
        TweetDetailActivity::class.java,
        ThreadActivity::class.java
)

private val translucentActivities = listOf(
        ImageActivity::class.java,
        VideoActivity::class.java,
        SingleImageActivity::class.java
)

private val profileActivities = listOf(
        UserProfileActivity::class.java,
        ProfileActivity::class.java
)

fun Activity.applyCurrentTheme() {
    val configuration = resources.configuration
    val theme = currentTheme(configuration)

    when(this::class.java) {
        in swipableActivities -> setTheme(theme.swipable)
        in translucentActivities -> setTheme(theme.translucent)
        in profileActivities -> setTheme(theme.profile)
        else -> setTheme(theme.main)
    }

    // This is read after setTheme so that the attribute lookup sees the style just applied.
    val color = getColor(this, R.attr.colorPrimary)

    setTaskDescription(
            ActivityManager.TaskDescription("Fenix", null, color)
    )
}

private fun currentTheme(configuration: Configuration): FenixTheme {
    // Infix and binds tighter than ==, so this masks uiMode first and then compares the result
    // with the night-yes flag.
    var systemNightMode = configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    return when {
        // Forced night, or following the system while the system is in night mode, takes priority
        // over the scheduled window below.
        FenixApp.settings.forceNightMode || (FenixApp.settings.systemNightMode && systemNightMode) -> nightThemez[FenixApp.settings.nightModeTheme]

        FenixApp.settings.nightMode -> {

            val now = now()
            // Unset start or end times fall back to the defaults held in the settings.
            val nightModeStart = FenixApp.settings.nightModeStart ?: FenixApp.settings.defaultNightModeStart
            val nightModeEnd = FenixApp.settings.nightModeEnd ?: FenixApp.settings.defaultNightModeEnd
            if (now.between(nightModeStart, nightModeEnd)) {
                nightThemez[FenixApp.settings.nightModeTheme]
            } else {
                themez[FenixApp.settings.currentTheme]
            }
        }

        else -> themez[FenixApp.settings.currentTheme]
    }
}
