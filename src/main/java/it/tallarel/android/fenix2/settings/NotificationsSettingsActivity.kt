/*
 * Builds the notification settings screen in code by appending rows to the content container in a
 * fixed order. The order is an interception toggle, then flags for the current account's mentions,
 * messages, activity, favorites and each other column, then style options. Each row writes its new
 * value straight to the account's notification settings, or to the global settings, when it
 * changes. On Android O and later, style is handed to the system channel screen. Earlier versions
 * instead get vibrate, light and ringtone rows, and the ringtone pick comes back through
 * onActivityResult.
 */
package it.tallarel.android.fenix2.settings

import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.util.applyCurrentTheme

import kotlinx.android.synthetic.main.activity_settings_notifications.*

class NotificationsSettingsActivity : AppCompatActivity() {

    // The account is read once, when the activity is created, so every row on this screen binds to
    // that account.
    private val account: Account = FenixApp.settings.currentAccount
    // Per-account settings object: each account row takes its initial state from here and writes
    // back to it on change.
    internal val settings = FenixApp.settings.notifications(account)

    // Inflated without attaching so it can be added explicitly. The link movement method makes any
    // links in the hint text clickable.
    private fun addHint(text: CharSequence) {
        val hint = layoutInflater.inflate(R.layout.view_setting_hint, content, false) as TextView
        hint.movementMethod = LinkMovementMethod.getInstance()
        hint.text = text
        content.addView(hint)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a confirmed ringtone pick is handled, so cancelling leaves the stored ringtone
        // unchanged. A missing intent or missing picked URI stores null, and the summary then
        // shows the none string.
        if (resultCode == Activity.RESULT_OK && requestCode == PICK_SOUND) {
            val uri: Uri? = if (data != null) {
                data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            } else {
                null
            }
            settings.ringtone = uri?.toString()
            // The lookup uses the id given to the ringtone row in onCreate. That row exists only
            // below Android O, so on newer versions the safe call skips the update.
            content.findViewById<SubSetting>(R.string.ringtone)?.summary(ringtoneTitle(uri))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so it is in place before the views are
        // inflated.
        applyCurrentTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_notifications)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.notifications)
        addHint(Html.fromHtml("You can let Fenix intercept and replace push notifications coming from Twitter, to get faster mentions and activity notifications.\n" +
                "Make sure to have the official app installed or <a href='https://support.twitter.com/articles/20113771#chrome-android'>Twitter Lite</> notifications enabled."))
        content.addView(SettingFlag(
                this,
                R.string.intercept_twitter_push_notifications,
                FenixApp.settings.interceptNotifications,
                {
                    // The global flag is saved first. Turning it on then opens the system
                    // notification listener settings; turning it off opens nothing.
                    FenixApp.settings.interceptNotifications = it
                    if (it) startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
                }
        ))
        // Inflated inline rather than through addHint, so it has no link movement method. It names
        // the account the following flags belong to.
        val hint = layoutInflater.inflate(R.layout.view_setting_hint, content, false) as TextView
        hint.text = getString(R.string.notifications_for_account, account.screenName)
        content.addView(hint)
        content.addView(SettingFlag(this, R.string.mentions, settings.notifyMentions) {
            settings.notifyMentions = it
        })
        content.addView(divider(content))
        content.addView(SettingFlag(this, R.string.messages, settings.notifyMessages) {
            settings.notifyMessages = it
        })
        content.addView(divider(content))
        content.addView(SettingFlag(this, R.string.activity, settings.notifyActivity) {
            settings.notifyActivity = it
        })
        content.addView(divider(content))
        content.addView(SettingFlag(this, R.string.favorites, settings.notifyFavoriteUsers) {
            settings.notifyFavoriteUsers = it
        })
        // One flag per remaining column; the column types above already have their own flag
        FenixApp.database.columnStore.getImmediate(account.id)?.let {
            // If getImmediate returns null, no column rows are added. Each remaining column gets a
            // divider before its flag, which continues the divider pattern after favorites.
            it
                    .filterNot { column ->
                        column.type == Column.Type.ACTIVITY
                                || column.type == Column.Type.MENTIONS
                                || column.type == Column.Type.MESSAGES
                                || column.type == Column.Type.FAVORITE_USERS
                    }
                    .forEach { column ->
                        val flag = SettingFlag(this, column.getLabel(this), settings.notifyColumn(column), {
                            // Column flags are stored per column, through the two-argument
                            // notifyColumn.
                            settings.notifyColumn(column, it)
                        })
                        content.addView(divider(content))
                        content.addView(flag)
                    }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannelSetting = SubSetting(this, R.string.customize_notifications_style) {
                val intent = Intent()
                intent.action = "android.settings.CHANNEL_NOTIFICATION_SETTINGS"
                // The channel id sent is the account id as a string, so the system opens the
                // channel whose id matches that account.
                intent.putExtra("android.provider.extra.CHANNEL_ID", account.id.toString())
                intent.putExtra("android.provider.extra.APP_PACKAGE", packageName)
                startActivity(intent)
            }
            content.addView(separator())
            content.addView(notificationChannelSetting)
        } else {
            // Below Android O there is no channel screen, so vibrate, light and ringtone are kept
            // in the app's own settings.
            addHint(getString(R.string.notifications_style))
            content.addView(SettingFlag(
                    this,
                    R.string.vibrate,
                    settings.vibrate,
                    {
                        settings.vibrate = it
                    })
            )
            content.addView(divider(content))
            content.addView(SettingFlag(
                    this,
                    R.string.pulse_light,
                    settings.light,
                    {
                        settings.light = it
                    })
            )
            content.addView(divider(content))
            content.addView(SubSetting(
                        this,
                        R.string.ringtone,
                        ringtoneTitle(settings.ringtone?.let { Uri.parse(it) }),
                        {
                            // The stored URI is read again on each click so the picker preselects
                            // the latest choice, including one just returned from
                            // onActivityResult.
                            val uri: Uri? = settings.ringtone?.let { Uri.parse(it) }
                            val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri)
                            startActivityForResult(intent, PICK_SOUND)
                        }
                    ).apply { id = R.string.ringtone }
            )
        }
        content.addView(separator())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow finishes the activity rather than navigating to a parent.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // Falls back to the none string when the URI is null or RingtoneManager cannot resolve a
    // ringtone for it.
    private fun ringtoneTitle(uri: Uri?): String = uri?.let { RingtoneManager.getRingtone(this, it)?.getTitle(this) }
            ?: getString(R.string.none)

    companion object {
        // Request code for the ringtone picker, checked in onActivityResult.
        const val PICK_SOUND = 0
    }
}
