/*
 * Keeps the app's user settings in one private SharedPreferences file and exposes them as typed
 * Kotlin properties. Most simple values go through preference delegates, while enum settings are
 * stored as their constant name in a private string property and read back through a typed public
 * property. The current account and the Twitter consumer key are read once and cached in memory,
 * and only their own setters refresh those caches. Per-widget and per-account values use keys
 * built from ids, and Notifications scopes its settings to one account.
 */
package it.tallarel.android.fenix2.settings

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import it.tallarel.android.fenix2.api.twitter.TwitterConsumerKey
import it.tallarel.android.fenix2.appwidget.ColumnWidgetConfig
import it.tallarel.android.fenix2.compose.ComposeUndo
import it.tallarel.android.fenix2.data.db.DatabaseModule
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.emoji.EmojiSetting
import it.tallarel.android.fenix2.tweet.TweetViewGestures

class Settings(context: Context, private val db: DatabaseModule) {

    /**
     * Every property, widget key and per-account key below shares this one file, so new key names
     * must not clash with keys already in it.
     */
    private val sharedPreference = context.getSharedPreferences("fenix2", Context.MODE_PRIVATE)

    var forceUpdateTwitterKey by BooleanPreference(sharedPreference, true)
    var trendsLocation by IntPreference(sharedPreference)

    private var _cachedTwitterKey: TwitterConsumerKey? = null
    /**
     * Reads -1L when no account has ever been stored, and writes with apply(), which updates
     * memory at once and saves to disk in the background.
     */
    private var storedCurrentAccountId
        get() = sharedPreference.getLong("currentAccount", -1L)
        set(value) = sharedPreference.edit().putLong("currentAccount", value).apply()
    private var _currentAccount: Account? = null

    /**
     * Kept apart from SharedPreferences, so these callbacks run only when dispatchStyleChange is
     * called, not when a style preference is written.
     */
    private val onStyleChangeListeners = mutableListOf<() -> Unit>()

    private var _dateFormat by StringPreference(sharedPreference, DateFormat.RELATIVE.name)
    private var _tweetLayout by StringPreference(sharedPreference, TweetLayoutSetting.REGULAR.name)
    private var _fontSize by StringPreference(sharedPreference, FontSize.REGULAR.name)
    private var _fontType by StringPreference(sharedPreference, FontType.DEFAULT.name)
    private var _displayName by StringPreference(sharedPreference, DisplayName.BOTH.name)
    private var _emojiStyle by StringPreference(sharedPreference, EmojiSetting.OREO.name)
    var useRoundedAvatars by BooleanPreference(sharedPreference, false)
    var fullsizeMedia by BooleanPreference(sharedPreference, true)
    var syncReadingPosition by BooleanPreference(sharedPreference, false)
    var currentTheme by IntPreference(sharedPreference, 1)
    var currentMainColor by IntPreference(sharedPreference, 1)
    var alwaysShowTweetActions by BooleanPreference(sharedPreference, false)
    private var _singleTapGesture by StringPreference(sharedPreference, TweetViewGestures.Action.SHOW_DETAILS.name)
    private var _doubleTapGesture by StringPreference(sharedPreference, TweetViewGestures.Action.REPLY.name)
    private var _longPressGesture by StringPreference(sharedPreference, TweetViewGestures.Action.SHOW_QUICK_ACTIONS.name)
    private var _composeUndo by StringPreference(sharedPreference, ComposeUndo.NEVER.name)
    var composeUndoInterval by IntPreference(sharedPreference, 5)
    var showWebPreviews by BooleanPreference(sharedPreference, true)
    var showMediaPreviews by BooleanPreference(sharedPreference, true)
    var autoplayMedia by BooleanPreference(sharedPreference, true)
    var refreshOnLaunch by BooleanPreference(sharedPreference, false)
    var refreshInterval by IntPreference(sharedPreference, 10)
    private var _columnTabsPositon by StringPreference(sharedPreference, TabsPosition.TOP.name)
    var showBigUnreadBadge by BooleanPreference(sharedPreference, false)
    var showWelcomeDialog by BooleanPreference(sharedPreference, true)
    var showRateDialog by BooleanPreference(sharedPreference, true)
    var rateDialogLastShown by DatePreference(sharedPreference)
    var forceNightMode by BooleanPreference(sharedPreference, false)
    var systemNightMode by BooleanPreference(sharedPreference, false)
    var nightMode by BooleanPreference(sharedPreference, false)
    var nightModeStart by DatePreference(sharedPreference)
    var nightModeEnd by DatePreference(sharedPreference)
    var nightModeTheme by IntPreference(sharedPreference, 12)
    /**
     * Computed on first access and then kept for the life of this Settings instance.
     */
    val defaultNightModeStart by lazy { DateUtils.nightModeSuggestedStart() }
    val defaultNightModeEnd by lazy { DateUtils.nightModeSuggestedEnd() }
    var useChromeCustomTabs by BooleanPreference(sharedPreference, false)
    var interceptNotifications by BooleanPreference(sharedPreference, false)
    var toolbarComposeButton by BooleanPreference(sharedPreference, false)
    private var _preloadMedia by StringPreference(sharedPreference, PreloadMediaSetting.NEVER.name)
    var lastSharePlainText: ComponentName? by ComponentNamePreference(sharedPreference)

    /**
     * Android holds registered listeners weakly, so the caller must keep its own reference or the
     * callback can stop firing.
     */
    fun addListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        sharedPreference.registerOnSharedPreferenceChangeListener(listener)
    }

    fun addStyleChangeListeners(listener: () -> Unit) {
        onStyleChangeListeners.add(listener)
    }

    /**
     * Returns a config only if account, column and theme were all stored, because each missing key
     * reads as -1. For example, widget 7 with account 3, column 12 and theme 0 gives a config, but
     * if its theme was never written the result is null. The transparency flag is not checked and
     * falls back to false.
     */
    fun columnWidget(id: Int): ColumnWidgetConfig? {
        val accountId = sharedPreference.getLong("column_widget_account_$id", -1)
        val columnId = sharedPreference.getLong("column_widget_column_$id", -1)
        val theme = sharedPreference.getInt("column_widget_theme_$id", -1)
        val transparentBackground = sharedPreference.getBoolean("column_widget_transparent_$id", false)

        return if (accountId >= 0 && columnId >= 0 && theme >= 0)
            ColumnWidgetConfig(accountId, columnId, theme, transparentBackground) else null

    }
    
    /**
     * Writes all four keys in one editor so they are applied together, which keeps the read above
     * from seeing only part of a widget's config.
     */
    fun columnWidget(id: Int, config: ColumnWidgetConfig) {
        sharedPreference.edit().putLong("column_widget_account_$id", config.accountId)
                .putLong("column_widget_column_$id", config.columnId)
                .putInt("column_widget_theme_$id", config.theme)
                .putBoolean("column_widget_transparent_$id", config.transparentBackground)
                .apply()
    }

    /**
     * Iterates the live list, so a listener must not add or remove style listeners while it is
     * being called.
     */
    fun dispatchStyleChange() {
        onStyleChangeListeners.forEach {
            it.invoke()
        }
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name matches no constant, and the same
     * holds for every enum property below.
     */
    var columnTabsPositon: TabsPosition
        get() = TabsPosition.valueOf(_columnTabsPositon)
        set(value) {
        _columnTabsPositon = value.name
    }

    var composeUndo: ComposeUndo
        get() = ComposeUndo.valueOf(_composeUndo)
        set(value) {
        _composeUndo = value.name
    }

    /**
     * Loads the account for the stored id on first use and caches it. If the lookup yields null,
     * the !! throws. The cache is replaced only by the currentAccountId setter.
     */
    val currentAccount: Account
        get() {
        if (_currentAccount == null) {
            _currentAccount = db.accountStore[storedCurrentAccountId]
        }

        return _currentAccount!!
    }

    var currentAccountId
        get() = storedCurrentAccountId
        set(accountId) {
        // The id is saved before the cache is reloaded, so both describe the same account. If this
        // lookup yields null, the next currentAccount read queries the store again.
        storedCurrentAccountId = accountId
        _currentAccount = db.accountStore[accountId]
    }

    var dateFormat: DateFormat
        get() = DateFormat.valueOf(_dateFormat)
        set(value) {
        _dateFormat = value.name
    }

    var displayName: DisplayName
        get() = DisplayName.valueOf(_displayName)
        set(value) {
        _displayName = value.name
    }

    var doubleTapGesture: TweetViewGestures.Action
        get() = TweetViewGestures.Action.valueOf(_doubleTapGesture)
        set(value) {
        _doubleTapGesture = value.name
    }

    var emojiStyle: EmojiSetting
        get() = EmojiSetting.valueOf(_emojiStyle)
        set(value) {
        _emojiStyle = value.name
    }

    var fontSize: FontSize
        get() = FontSize.valueOf(_fontSize)
        set(value) {
        _fontSize = value.name
    }

    var fontType: FontType
        get() = FontType.valueOf(_fontType)
        set(value) {
        _fontType = value.name
    }

    var longPressGesture: TweetViewGestures.Action
        get() = TweetViewGestures.Action.valueOf(_longPressGesture)
        set(value) {
        _longPressGesture = value.name
    }

    var preloadMedia: PreloadMediaSetting
        get() = PreloadMediaSetting.valueOf(_preloadMedia)
        set(value) {
        _preloadMedia = value.name
    }

    var singleTapGesture: TweetViewGestures.Action
        get() = TweetViewGestures.Action.valueOf(_singleTapGesture)
        set(value) {
        _singleTapGesture = value.name
    }

    var tweetLayout: TweetLayoutSetting
        get() = TweetLayoutSetting.valueOf(_tweetLayout)
        set(value) {
        _tweetLayout = value.name
    }

    /**
     * The cached key is filled from preferences only once. Values written to these keys outside
     * this setter are not seen until a new Settings instance is created.
     */
    var twitterKey: TwitterConsumerKey
        get() {
        if (_cachedTwitterKey == null) {
            // When a key is absent, getString returns the fallback passed here, so the !! holds
            // for missing entries.
            val key = sharedPreference.getString("twitter_key", "key")!!
            val secret = sharedPreference.getString("twitter_secret", "secret")!!

            _cachedTwitterKey = TwitterConsumerKey(key, secret)
        }

        return _cachedTwitterKey!!
    }

        set(value) {
        sharedPreference.edit()
                .putString("twitter_key", value.key)
                .putString("twitter_secret", value.secret)
                .apply()

        // Updating the cache after the write lets later reads return the new key without touching
        // preferences.
        _cachedTwitterKey = value
    }

    /**
     * Queries the store on every call and never touches the cache, so it can return null where
     * currentAccount would throw.
     */
    fun maybeCurrentAccount(): Account? {
        return db.accountStore[storedCurrentAccountId]
    }

    fun notifications(account: Account): Notifications {
        return Notifications(sharedPreference, account)
    }

    fun removeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        sharedPreference.unregisterOnSharedPreferenceChangeListener(listener)
    }

    fun removeStyleChangeListeners(listener: () -> Unit) {
        // Removes only the first equal entry, so a listener added twice stays registered once
        // after one call.
        onStyleChangeListeners.remove(listener)
    }

    /**
     * Returns -1L for a widget that has no account stored.
     */
    fun unreadWidgetAccount(widgetId: Int): Long {
        return sharedPreference.getLong("unread_widget_$widgetId", -1L)
    }

    fun unreadWidgetAccount(widgetId: Int, accountId: Long) {
        sharedPreference.edit()
                .putLong("unread_widget_$widgetId", accountId)
                .apply()
    }

    /**
     * Scopes notification settings to one account; a new instance is built on each notifications()
     * call, and all instances read and write the same shared file.
     */
    class Notifications(private val sharedPreferences: SharedPreferences, account: Account): AccountSettings(sharedPreferences, account) {
        var notifyMentions by AccountBooleanPreference(sharedPreferences, true)
        var notifyActivity by AccountBooleanPreference(sharedPreferences, true)
        var notifyMessages by AccountBooleanPreference(sharedPreferences, true)
        var notifyFavoriteUsers by AccountBooleanPreference(sharedPreferences, true)
        var vibrate by AccountBooleanPreference(sharedPreferences, false)
        var light by AccountBooleanPreference(sharedPreferences, false)
        var ringtone by AccountStringPreference(sharedPreferences)

        /**
         * Keys combine column id and account id, so column 5 on account 42 uses "notify_5_42" and
         * the same column can differ between accounts.
         */
        fun notifyColumn(column: Column, notify: Boolean) {
            sharedPreferences.edit().putBoolean("notify_${column.id}_${account.id}", notify).apply()
        }

        /**
         * A column with no stored value is not notified, because the fallback passed to getBoolean
         * is false.
         */
        fun notifyColumn(column: Column): Boolean {
            return sharedPreferences.getBoolean("notify_${column.id}_${account.id}", false)
        }
    }

}
