package it.tallarel.android.fenix2.appwidget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.theme.themez

/**
 * Home-screen widget listing the tweets of one column (Settings.columnWidget), in the light or dark
 * look of its theme, or on a transparent background.
 */
class ColumnWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { appWidgetManager.updateAppWidget(it, views(context, it)) }
    }

    companion object {
        fun views(context: Context, widgetId: Int): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.appwidget_column)
            val config = FenixApp.settings.columnWidget(widgetId)
            val column = config?.let { FenixApp.database.columnStore.getColumnImmediate(it.columnId) }
            views.setTextViewText(R.id.widget_title, column?.getLabel(context) ?: "")
            views.setInt(R.id.widget_root, "setBackgroundColor", when {
                config == null || config.transparentBackground -> Color.TRANSPARENT
                isDark(config.theme) -> Color.DKGRAY
                else -> Color.WHITE
            })
            val service = Intent(context, ColumnWidgetService::class.java)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            service.data = Uri.parse(service.toUri(Intent.URI_INTENT_SCHEME))
            views.setRemoteAdapter(R.id.widget_list, service)
            return views
        }

        fun isDark(theme: Int) = themez.getOrNull(theme)?.type == 1
    }
}

/**
 * Gives the column widget's list its rows: the column's stored tweets, newest first.
 */
class ColumnWidgetService : RemoteViewsService() {

    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
            Factory(applicationContext, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))

    class Factory(private val context: Context, private val widgetId: Int) : RemoteViewsFactory {
        private var tweets = emptyList<Tweet>()
        private var dark = false

        override fun onDataSetChanged() {
            val config = FenixApp.settings.columnWidget(widgetId)
            val column = config?.let { FenixApp.database.columnStore.getColumnImmediate(it.columnId) }
            dark = config != null && (config.transparentBackground || ColumnWidgetProvider.isDark(config.theme))
            tweets = column?.let { FenixApp.database.tweetStore.getImmediate(it) } ?: emptyList()
        }

        override fun getViewAt(position: Int): RemoteViews {
            val tweet = tweets[position]
            return RemoteViews(context.packageName, R.layout.appwidget_column_row).apply {
                setTextViewText(R.id.widget_user, "${tweet.user.name} @${tweet.user.screenName}")
                setTextViewText(R.id.widget_text, tweet.text)
                val color = if (dark) Color.WHITE else Color.BLACK
                setTextColor(R.id.widget_user, color)
                setTextColor(R.id.widget_text, color)
            }
        }

        override fun getCount() = tweets.size
        override fun getItemId(position: Int) = tweets[position].id
        override fun hasStableIds() = true
        override fun getViewTypeCount() = 1
        override fun getLoadingView(): RemoteViews? = null
        override fun onCreate() {}
        override fun onDestroy() {}
    }
}

/**
 * Configuration of a column widget: one of the columns of the stored accounts, drawn in the current
 * theme, with or without a background.
 */
class ColumnWidgetConfigActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        setResult(RESULT_CANCELED, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))

        val columns = FenixApp.database.accountStore.getImmediate().flatMap { account ->
            FenixApp.database.columnStore.getImmediate(account.id).map { "@${account.screenName}: ${it.getLabel(this)}" to it }
        }
        val transparent = CheckBox(this).apply { setText(R.string.widget_transparent_background) }
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, columns.map { it.first })
        list.setOnItemClickListener { _, _, position, _ ->
            val column = columns[position].second
            FenixApp.settings.columnWidget(widgetId,
                    ColumnWidgetConfig(column.accountId, column.id, FenixApp.settings.currentTheme, transparent.isChecked))
            AppWidgetManager.getInstance(this).updateAppWidget(widgetId, ColumnWidgetProvider.views(this, widgetId))
            setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
            finish()
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(transparent)
            addView(list)
        })
    }
}
