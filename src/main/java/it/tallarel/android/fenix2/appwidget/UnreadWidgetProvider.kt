package it.tallarel.android.fenix2.appwidget

import android.app.Activity
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.RemoteViews

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Account

/**
 * Home-screen widget with the number of unread tweets in the columns of one account
 * (Settings.unreadWidgetAccount); a tap opens the app.
 */
class UnreadWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { appWidgetManager.updateAppWidget(it, views(context, it)) }
    }

    companion object {
        fun views(context: Context, widgetId: Int): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.appwidget_unread)
            val account = FenixApp.database.accountStore[FenixApp.settings.unreadWidgetAccount(widgetId)]
            views.setTextViewText(R.id.widget_account, account?.let { "@${it.screenName}" } ?: "")
            views.setTextViewText(R.id.widget_count, (account?.let { unreadCount(it) } ?: 0).toString())
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                views.setOnClickPendingIntent(R.id.widget_count,
                        PendingIntent.getActivity(context, widgetId, it, PendingIntent.FLAG_IMMUTABLE))
            }
            return views
        }

        private fun unreadCount(account: Account): Int = FenixApp.database.columnStore.getImmediate(account.id).sumOf {
            FenixApp.database.tweetStore.getUnreadCount(it.id, account.id, it.lastReadId)
        }
    }
}

/**
 * Configuration of an unread-count widget: the account it counts for.
 */
class UnreadWidgetConfigActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        setResult(RESULT_CANCELED, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))

        val accounts = FenixApp.database.accountStore.getImmediate()
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, accounts.map { "@${it.screenName}" })
        list.setOnItemClickListener { _, _, position, _ ->
            FenixApp.settings.unreadWidgetAccount(widgetId, accounts[position].id)
            AppWidgetManager.getInstance(this).updateAppWidget(widgetId, UnreadWidgetProvider.views(this, widgetId))
            setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
            finish()
        }
        setContentView(list)
    }
}
