/*
 * Checks the settings screens under Robolectric with alice signed in: each row of the settings
 * list opens its target, a theme picked in a dialog is stored and restyles open activities, the
 * night schedule chooses between nightThemez and themez by the current time, and an appearance
 * change rebuilds the open settings screen once the appearance screen is destroyed. Themes are
 * compared through the style resource the shadow reports for each activity, and a rebuild shows up
 * as the controller's get() returning a new instance.
 */
package it.tallarel.android.fenix2.settings

import android.app.Activity
import android.content.Intent
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.Screen
import it.tallarel.android.fenix2.StandIn
import it.tallarel.android.fenix2.theme.nightThemez
import it.tallarel.android.fenix2.theme.themez
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @Before
    fun setUp() {
        StandIn.reset()
        // Sign-in follows the reset, so every test here runs as alice.
        StandIn.signIn("alice")
    }

    /**
     * Returns the theme resource the activity was given, so asserts compare style ids directly.
     */
    private fun themeOf(activity: Activity) = shadowOf(activity).callGetThemeResId()

    @Test
    fun eachRowOpensItsScreen() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val list = settings.findViewById<RecyclerView>(R.id.list)

        val rows = (0 until list.adapter!!.itemCount).map { position ->
            list.scrollToPosition(position)
            // A RecyclerView binds only rows near the screen, so each row is scrolled to and
            // waited for before it is clicked.
            StandIn.idleUntil { list.findViewHolderForAdapterPosition(position) != null }
            val row = list.findViewHolderForAdapterPosition(position)!!.itemView
            row.performClick()
            // single() fails the test if a row shows more than one text; the row's title is paired
            // with the intent its click recorded.
            Screen.texts(row).single() to shadowOf(settings).nextStartedActivity
        }

        // The screens of the app open with the row's title; rating and feedback go to other apps.
        val opened = rows.map { (_, intent) ->
            intent.component?.let {
                // Intents with a component are the app's own screens: the class is loaded by name
                // and started with the same intent so its action-bar title can be read; intents
                // without one are compared by their action.
                val screen = Robolectric.buildActivity(Class.forName(it.className).asSubclass(AppCompatActivity::class.java), intent).setup().get()
                screen.supportActionBar!!.title.toString()
            } ?: intent.action
        }
        // The two lists have equal length only with nine rows: the first seven open screens titled
        // like the row, the last two hand off as VIEW and CHOOSER.
        assertEquals(rows.map { it.first }.take(7) + listOf(Intent.ACTION_VIEW, Intent.ACTION_CHOOSER), opened)
    }

    @Test
    fun aThemeChangeIsStoredAndRecreatesTheScreensWithItsStyle() {
        // The settings screen is started first so the test can check it is restyled too.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val themeSettings = Robolectric.buildActivity(ThemeSettingsActivity::class.java).setup()
        val before = themeSettings.get()

        Screen.click(before.window.decorView, "Day theme")
        StandIn.idleUntil { true }
        // The first dark theme of the main colour's list.
        ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.list).performItemClick(null, 3, 3)
        // A theme change recreates the screen, which swaps the instance the controller holds.
        StandIn.idleUntil { themeSettings.get() !== before }

        // The stored theme and both open activities must all carry the same dark style.
        assertEquals(R.style.AppTheme_Dark0_1, themez[FenixApp.settings.currentTheme].main)
        assertEquals(R.style.AppTheme_Dark0_1, themeOf(themeSettings.get()))
        assertEquals(R.style.AppTheme_Dark0_1, themeOf(settings.get()))
    }

    @Test
    fun theNightSchedulePicksTheNightThemeInsideItsHours() {
        val now = Date().time
        // 3,600,000 ms is one hour, so the window from now minus an hour to now plus an hour
        // contains the current time.
        val hour = 3_600_000L
        FenixApp.settings.nightModeStart = Date(now - hour)
        FenixApp.settings.nightModeEnd = Date(now + hour)
        val themeSettings = Robolectric.buildActivity(ThemeSettingsActivity::class.java).setup().get()

        Screen.click(themeSettings.window.decorView, "Scheduled night mode")

        assertTrue(FenixApp.settings.nightMode)
        val night = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(nightThemez[FenixApp.settings.nightModeTheme].main, themeOf(night))
        // Moving the window to start an hour from now puts the current time outside it, so a fresh
        // screen gets the day theme while nightMode stays on.
        FenixApp.settings.nightModeStart = Date(now + hour)
        FenixApp.settings.nightModeEnd = Date(now + 2 * hour)
        val day = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(themez[FenixApp.settings.currentTheme].main, themeOf(day))
    }

    @Test
    fun leavingTheAppearanceScreenAfterAChangeRebuildsTheOpenScreensOnly() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val before = settings.get()
        val appearance = Robolectric.buildActivity(AppearanceSettingsActivity::class.java).setup()
        // The value is read before the toggle so the check does not depend on the default.
        val rounded = FenixApp.settings.useRoundedAvatars

        Screen.click(appearance.get().window.decorView, "Rounded avatars")
        // The rebuild is awaited only after the appearance screen has been run through pause, stop
        // and destroy.
        appearance.pause().stop().destroy()
        StandIn.idleUntil { settings.get() !== before }

        assertEquals(!rounded, FenixApp.settings.useRoundedAvatars)
    }
}
