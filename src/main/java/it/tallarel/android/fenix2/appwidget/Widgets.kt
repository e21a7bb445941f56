package it.tallarel.android.fenix2.appwidget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import it.tallarel.android.fenix2.R

/**
 * Redraws every unread-count widget on the home screen.
 */
fun updateUnreadWidgets(context: Context) {
    val manager = AppWidgetManager.getInstance(context) ?: return
    val ids = manager.getAppWidgetIds(ComponentName(context, UnreadWidgetProvider::class.java))
    if (ids.isNotEmpty()) {
        context.sendBroadcast(Intent(context, UnreadWidgetProvider::class.java)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
    }
}

/**
 * Tells every column widget that its tweets changed, so its list is read again.
 */
fun updateColumnWidgets(context: Context) {
    val manager = AppWidgetManager.getInstance(context) ?: return
    val ids = manager.getAppWidgetIds(ComponentName(context, ColumnWidgetProvider::class.java))
    if (ids.isNotEmpty()) {
        manager.notifyAppWidgetViewDataChanged(ids, R.id.widget_list)
    }
}
