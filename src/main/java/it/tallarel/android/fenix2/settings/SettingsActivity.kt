/*
 * The top-level settings screen. It lists one row per settings category and opens the matching
 * screen or action when a row is tapped. Each row is a (label string resource, icon resource)
 * pair. The label id is both what the row shows and the key that the click handler switches on.
 * The activity listens for style setting changes from FenixApp.settings from onCreate until
 * onDestroy and recreates itself when one happens. It also offers two actions without a screen of
 * their own: rating the app and sending feedback by email.
 */
package it.tallarel.android.fenix2.settings

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.columns.edit.EditColumnsActivity
import it.tallarel.android.fenix2.util.ListAdapter
import it.tallarel.android.fenix2.util.applyCurrentTheme

class SettingsActivity : AppCompatActivity() {

    /**
     * The order of this list is the display order. Each first element must also appear in the
     * click handler's when branches.
     */
    private val settings = listOf(
			R.string.columns to R.drawable.ic_columns,
			R.string.appearance to R.drawable.ic_style,
			R.string.compose to R.drawable.ic_edit,
			R.string.gestures_and_actions to R.drawable.ic_gesture,
			R.string.notifications to R.drawable.ic_notifications,
			R.string.sync_and_data_usage to R.drawable.ic_sync,
			R.string.backup_and_restore to R.drawable.ic_backup,
			R.string.rate_app to R.drawable.ic_star,
			R.string.send_feedback to R.drawable.ic_feedback
    )

    override fun onCreate(
			savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView, so the inflated views
        // pick it up.
        applyCurrentTheme()
        super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_settings)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.title = getString(R.string.settings)
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(this)
		val adapter = SettingsAdapter(settings)
		findViewById<RecyclerView>(R.id.list).adapter = adapter
		// Only the label resource id is taken from the clicked pair and used to choose the target.
		adapter.setOnItemClick { (first), _ ->
            when (first) {
                R.string.appearance -> startActivity(Intent(this, AppearanceSettingsActivity::class.java))
                R.string.backup_and_restore -> startActivity(Intent(this, BackupSettingsActivity::class.java))
                R.string.columns -> startActivity(Intent(this, EditColumnsActivity::class.java))
                R.string.compose -> startActivity(Intent(this, ComposeSettingsActivity::class.java))
                R.string.gestures_and_actions -> startActivity(Intent(this, GesturesSettingsActivity::class.java))
                R.string.notifications -> startActivity(Intent(this, NotificationsSettingsActivity::class.java))
                R.string.rate_app -> rateApp()
                R.string.send_feedback -> sendFeedback()
				R.string.sync_and_data_usage -> startActivity(Intent(this, SyncSettingsActivity::class.java))
                else -> {
					TODO()
				}
            }
        }
		// The same lambda instance is removed in onDestroy, so this registration does not outlive
		// the activity.
		FenixApp.settings.addStyleChangeListeners(onStyleSettingChange)
        // Returning false leaves the long click unconsumed.
        findViewById<View>(R.id.stats).setOnLongClickListener {
			startActivity(Intent(this, StatsActivity::class.java))
			false
		}
		findViewById<TextView>(R.id.version).text = "Version 2.17.2"
    }

    override fun onDestroy() {
        super.onDestroy()
		FenixApp.settings.removeStyleChangeListeners(onStyleSettingChange)
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        // The toolbar's up arrow just closes this screen.
        android.R.id.home -> {
			finish()
			true
		}
        else -> super.onOptionsItemSelected(item)
    }

	/**
	 * Adapter that binds the (label, icon) pairs to rows inflated from view_setting.
	 */
	private class SettingsAdapter(
			items: List<Pair<Int, Int>>
	) : ListAdapter<Pair<Int, Int>, SettingViewHolder>(items) {

        override fun onCreateViewHolder(view: View, parent: ViewGroup, viewType: Int)
				= SettingViewHolder(view)

        override fun rowLayout(viewType: Int)
				= R.layout.view_setting
	}

    private class SettingViewHolder(view: View) : ListAdapter.ViewHolder<Any?>(view) {

        private val label: TextView = view.findViewById(R.id.setting_label)

        private val icon: ImageView = view.findViewById(R.id.setting_icon)

        override fun bindTo(value: Any?) {
            // Unchecked cast: it relies on every item being a Pair<Int, Int>, which holds for the
            // list passed in onCreate.
            bindTo(value as Pair<Int, Int>)
        }

        fun bindTo(value: Pair<Int, Int>) {
			label.setText(value.first)
			icon.setImageResource(value.second)
		}
	}

	/**
	 * A property rather than a method reference, so that adding and removing use one identical
	 * object. It rebuilds the activity to apply a new style.
	 */
	private val onStyleSettingChange: () -> Unit = { recreate() }

	private fun rateApp() {
		// The store URL is built from this app's package name, so it opens the listing for
		// whatever package is installed.
		val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
		// Limited to the Play Store package; if it is absent, the tap does nothing.
		intent.setPackage("com.android.vending")
		try
		{
    		startActivity(intent)
		}
		catch (e: ActivityNotFoundException)
		{
		}
	}

	private fun sendFeedback() {
		// If the device details can't be read, the subject just ends without the bracketed part.
		var buildVersion = ""
		try {
			buildVersion = "["
				.plus("Android ")
				.plus(Build.VERSION.RELEASE)
				.plus(", ")
				.plus(Build.MANUFACTURER)
				.plus(" ")
				.plus(Build.MODEL)
				.plus("]")
		} catch (e: Exception) {
		}
		// The result has the form "Fenix 2.17.2, @screenName [Android <release>, <manufacturer>
		// <model>]".
		val subject = "Fenix 2.17.2"
			.plus(",")
			.plus(" ").plus("@")
			.plus(FenixApp.settings.currentAccount.screenName)
			.plus(" ").plus(buildVersion)
		val intent = Intent(Intent.ACTION_SEND)
  		// This MIME type narrows the chooser to apps that handle email messages.
  		intent.type = "message/rfc822"
		intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@support.example"))
		intent.putExtra(Intent.EXTRA_SUBJECT, subject)
		try
		{
			// The chooser asks the user to pick an app each time. If no activity can be started,
			// the exception is caught and nothing happens.
			startActivity(Intent.createChooser(intent, "Send feedback"))
		}
		catch (e: ActivityNotFoundException)
		{
		}
	}
}
