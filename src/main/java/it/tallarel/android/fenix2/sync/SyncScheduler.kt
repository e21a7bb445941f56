/*
 * Sets up or cancels periodic account sync from the user's refresh interval in minutes. Each call
 * first cancels any alarm matching the PendingIntent. It then either cancels the unique work named
 * "sync-account" when the interval is zero or below, or enqueues SyncWorker under that name with a
 * connected-network constraint.
 */
package it.tallarel.android.fenix2.sync

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import it.tallarel.android.fenix2.FenixApp

import java.util.concurrent.TimeUnit

import timber.log.Timber

class SyncScheduler {
    companion object {
        fun scheduleSync(context: Context) {
            Timber.d("Scheduling background sync")
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            val intent = Intent(context.applicationContext, SyncScheduler::class.java)
            val pi = PendingIntent.getService(context.applicationContext, 0,
                intent, 0)


            am.cancel(pi)

            val minuteInterval = FenixApp.settings.refreshInterval

            if (minuteInterval <= 0) {
                Timber.d("Background sync disabled by user, cancel pending jobs")
                WorkManager.getInstance(context)
                    .cancelUniqueWork("sync-account")
                return
            }

            Timber.d("Background sync interval $minuteInterval")

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresCharging(false)
                .build()

            // An interval of 30 gives a run every 30 minutes; WorkManager raises periods below its
            // 15-minute minimum.
            val request = PeriodicWorkRequestBuilder<SyncWorker>(minuteInterval.toLong(),
                TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()

            // REPLACE swaps out any existing "sync-account" work, so a changed interval takes
            // effect.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("sync-account",
                ExistingPeriodicWorkPolicy.REPLACE,
                request)

            Timber.d("Scheduled background sync")
        }
    }
}
