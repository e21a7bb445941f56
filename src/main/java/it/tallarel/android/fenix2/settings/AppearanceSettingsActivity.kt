/*
 * Runs the appearance settings screen, with a live preview of a sample tweet above a column of
 * setting rows. Each row reads its starting value from FenixApp.settings and writes any change
 * straight back. Any preference change rebuilds the preview, and a style change recreates the
 * whole activity. onCreate records every starting value. onDestroy compares the current values
 * against that record and calls dispatchStyleChange once if any of them differ.
 */
package it.tallarel.android.fenix2.settings

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.emoji.EmojiSetting
import it.tallarel.android.fenix2.theme.nightThemez
import it.tallarel.android.fenix2.theme.themez
import it.tallarel.android.fenix2.tweet.TweetView
import it.tallarel.android.fenix2.tweet.entities.display.HashtagEntity
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import it.tallarel.android.fenix2.util.applyCurrentTheme
import java.util.Calendar
import java.util.Date

class AppearanceSettingsActivity : AppCompatActivity() {

    /**
     * The preview tweet's author, with an avatar loaded from the app's assets so the preview needs
     * no network.
     */
    private val user = User(
                0,
                "National Geographic",
                "NatGeo",
                "file:///android_asset/avatar_preview.jpg",
                "",
                null,
                true)
    /**
     * The same asset path is given for both image URLs, so the preview shows one bundled picture.
     */
    private val image = MediaEntity.Image("file:///android_asset/image_preview.jpg", "file:///android_asset/image_preview.jpg", 0.0)
    /**
     * Must be declared before tweet: property initializers run in order, and tweet reads
     * text.length.
     */
    private val text = "From Eyjafjallajökull to Kilauea, these active #volcanoes around the world show off the raw power of nature."
    /**
     * Only year, month and day are set, so the hour and minute still come from the current clock;
     * Calendar months start at 0, so 0 is January.
     */
    private fun date(): Date {
        val calendar = Calendar.getInstance()
        calendar.set(2017, 0, 1)
        return calendar.time
    }
    /**
     * HashtagEntity covers indices 47 to 57, which is exactly "#volcanoes" in text (the '#' is at
     * 47 and the word ends before 57). displayTextEnd set to text.length shows the whole text.
     */
    private val tweet = Tweet(
                0,
                0,
                user,
                text,
                date(),
                "Fenix",
                displayEntities = listOf(HashtagEntity("volcanoes", 47, 57)),
                mediaEntities = listOf(image),
                displayTextStart = 0,
                displayTextEnd = text.length)

    /**
     * Every row in display order, dividers and separators included. onDestroy filters it again, so
     * its order must not change after onCreate.
     */
    private lateinit var settings: List<View>
    /**
     * isChecked of the SettingFlag rows only, in list order, so entry i belongs to the i-th
     * SettingFlag in settings.
     */
    private lateinit var initialState: List<Boolean>
    /**
     * These defaults are overwritten in onCreate before they are ever compared.
     */
    private var initialFontSize = FontSize.REGULAR
    private var initialFontType = FontType.DEFAULT
    private var initialDisplayName = DisplayName.BOTH
    private var initialLayout = TweetLayoutSetting.REGULAR
    private var initialEmojiStyle = EmojiSetting.DEVICE
    private var initialDateFormat = DateFormat.ABSOLUTE
    private var initialTabsPosition = TabsPosition.NONE

    /**
     * Fires on any preference change, including those made by this screen's own rows. The
     * isDestroyed check stops it from touching views of an activity that is already torn down.
     */
    private val onChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        if (!isDestroyed) {
            updatePreview()
        }
    }
    /**
     * A style change cannot be applied to views already inflated, so the activity is rebuilt and
     * onCreate applies the theme again.
     */
    private val onStyleChange: () -> Unit = { recreate() }
    /**
     * Builds a new TweetView on every call, so the preview always reflects the settings as they
     * are at that moment.
     */
    private fun updatePreview() {
        findViewById<FrameLayout>(R.id.previewContainer).removeAllViews()
        // Inflated with attachToRoot false so the result can be cast to TweetView and added
        // explicitly on the next line.
        val view = layoutInflater.inflate(R.layout.view_appearance_preview, findViewById<FrameLayout>(R.id.previewContainer), false) as TweetView
        findViewById<FrameLayout>(R.id.previewContainer).addView(view)
        view.bindTo(tweet)
        // Empty listeners make taps and peeks on the preview do nothing.
        view.setOnEventListener { }
        view.setOnPeekListener { }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate and setContentView so the chosen theme is in effect when
        // the layout is inflated.
        applyCurrentTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_appearance)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.title = getString(R.string.appearance)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val content = findViewById<LinearLayout>(R.id.content)
        settings = listOf(
                SubSetting(this, R.string.theme) { startActivity(Intent(this, ThemeSettingsActivity::class.java)) },
                divider(content),
                MainColorSetting(this) {
                    val dialog = MainColorSelectionDialog()
                    dialog.setOnColorSelected { color ->
                        // keep the type and index of the current themes, switching only their accent
                        val theme = themez[FenixApp.settings.currentTheme]
                        // Example: if the current theme has type T and index 2, this looks for the
                        // theme with type T, index 2 and the new accent. If none exists, the
                        // result is -1 and the theme is left as it was, but the main color below
                        // is still saved.
                        var index = themez.indexOfFirst { it.type == theme.type && it.accentIndex == color && it.index == theme.index }
                        if (index > -1) FenixApp.settings.currentTheme = index

                        // The same lookup is repeated for the night-mode theme list.
                        val theme2 = nightThemez[FenixApp.settings.nightModeTheme]
                        index = nightThemez.indexOfFirst { it.type == theme2.type && it.accentIndex == color && it.index == theme2.index }
                        if (index > -1) FenixApp.settings.nightModeTheme = index

                        FenixApp.settings.currentMainColor = color
                        FenixApp.settings.dispatchStyleChange()
                        recreate()
                    }
                    dialog.show(supportFragmentManager, null)
                },
                divider(content),
                SettingDropDown(this, R.string.emoji, EmojiSetting.values(), FenixApp.settings.emojiStyle) { FenixApp.settings.emojiStyle = it },
                divider(content),
                SettingFlag(this, R.string.use_rounded_avatars, FenixApp.settings.useRoundedAvatars) { FenixApp.settings.useRoundedAvatars = it },
                divider(content),
                SettingDropDown(this, R.string.date_format, DateFormat.values(), FenixApp.settings.dateFormat) { FenixApp.settings.dateFormat = it },
                divider(content),
                SettingDropDown(this, R.string.layout, TweetLayoutSetting.values(), FenixApp.settings.tweetLayout) { FenixApp.settings.tweetLayout = it },
                divider(content),
                SettingDropDown(this, R.string.font_size, FontSize.values(), FenixApp.settings.fontSize) { FenixApp.settings.fontSize = it },
                divider(content),
                SettingDropDown(this, R.string.font_type, FontType.values(), FenixApp.settings.fontType) { FenixApp.settings.fontType = it },
                divider(content),
                SettingDropDown(this, R.string.display_name, DisplayName.values(), FenixApp.settings.displayName) { FenixApp.settings.displayName = it },
                divider(content),
                SettingFlag(this, R.string.full_size_media, FenixApp.settings.fullsizeMedia) { FenixApp.settings.fullsizeMedia = it },
                separator(32),
                SettingFlag(this, R.string.always_show_tweet_actions, FenixApp.settings.alwaysShowTweetActions) { FenixApp.settings.alwaysShowTweetActions = it },
                separator(32),
                SettingDropDown(this, R.string.columns_tabs_position, TabsPosition.values(), FenixApp.settings.columnTabsPositon) { FenixApp.settings.columnTabsPositon = it },
                divider(content),
                SettingFlag(this, R.string.toolbar_compose_button, FenixApp.settings.toolbarComposeButton) { FenixApp.settings.toolbarComposeButton = it },
                divider(content),
                SettingFlag(this, R.string.big_unread_badge, FenixApp.settings.showBigUnreadBadge) { FenixApp.settings.showBigUnreadBadge = it }
        )
        // Takes its snapshot after all rows are built, so it matches the order in which the rows
        // were created.
        initialState = settings.filter { it is SettingFlag }.map { (it as SettingFlag).isChecked }
        initialFontSize = FenixApp.settings.fontSize
        initialFontType = FenixApp.settings.fontType
        initialDisplayName = FenixApp.settings.displayName
        initialLayout = FenixApp.settings.tweetLayout
        initialEmojiStyle = FenixApp.settings.emojiStyle
        initialDateFormat = FenixApp.settings.dateFormat
        initialTabsPosition = FenixApp.settings.columnTabsPositon

        // Runs once here because the change listener is only added below.
        updatePreview()

        settings.forEach {
            content.addView(it)
        }
        // A closing separator after the last row.
        content.addView(separator())
        // Both listeners are removed in onDestroy.
        FenixApp.settings.addListener(onChangeListener)
        FenixApp.settings.addStyleChangeListeners(onStyleChange)
    }

    override fun onDestroy() {
        var changed = false
        // The listeners are removed first so that onDestroy's own dispatch does not trigger a
        // preview rebuild or a recreate on a dying activity.
        FenixApp.settings.removeListener(onChangeListener)
        FenixApp.settings.removeStyleChangeListeners(onStyleChange)
        super.onDestroy()
        // The same filter as in onCreate over the same list, so the indices line up with
        // initialState.
        val pairs = settings.filter { it is SettingFlag }.map { it as SettingFlag }
        // Compares every setting that is not a flag against its value from onCreate.
        if (initialFontSize != FenixApp.settings.fontSize
                || initialFontType != FenixApp.settings.fontType
                || initialDisplayName != FenixApp.settings.displayName
                || initialLayout != FenixApp.settings.tweetLayout
                || initialEmojiStyle != FenixApp.settings.emojiStyle
                || initialDateFormat != FenixApp.settings.dateFormat
                || initialTabsPosition != FenixApp.settings.columnTabsPositon) changed = true
        // Marks the screen as changed if any flag differs from its starting state at the same
        // index.
        changed = changed || initialState.filterIndexed { index, b -> b != pairs[index].isChecked }.any()
        if (changed) {
            // Tells the rest of the app to restyle. This activity's own style listener is already
            // removed, so it does not recreate itself.
            FenixApp.settings.dispatchStyleChange()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow finishes this activity instead of navigating to a parent.
            android.R.id.home -> {
                finish()
                return true
            }
            else -> super.onOptionsItemSelected(item)

        }
    }

}
