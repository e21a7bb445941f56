/*
 * Runs a settings sync in the background through the platform job scheduler. The companion's
 * schedule registers one persisted periodic job that needs the device idle and a network.
 * onStartJob runs the sync on an IO thread unless shouldSkip says a recent one is enough, records
 * the time in FenixApp.syncStatus, then reports the job finished.
 */
package it.tallarel.android.fenix2.sync

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.utils.now
import it.tallarel.android.utils.plusHours

import java.util.Date

import rx.Observable
import rx.Subscription
import rx.schedulers.Schedulers

import timber.log.Timber

class SettingsSyncScheduler: JobService() {

    private var subscription: Subscription? = null

    companion object {
        private const val JOB_ID = 777
        /**
         * Ten hours in milliseconds: 1000 × 60 × 60 × 10 = 36,000,000.
         */
        private const val INTERVAL = 1000L * 60L * 60L * 10L
        fun schedule(context: Context) {
            Timber.d("Scheduling setting background sync")
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val jobs = scheduler.allPendingJobs?: emptyList()

            val filtered = jobs.filter { it.id == JOB_ID }

            // Returning early keeps the pending job and its current period rather than registering
            // it again.
            if (filtered.isNotEmpty()) {
                Timber.d("Settings background sync already scheduled")
                return
            }

            scheduler.schedule(
                JobInfo.Builder(JOB_ID, ComponentName(context,
                    SettingsSyncScheduler::class.java))
                    .setPersisted(true)
                    .setRequiresDeviceIdle(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(INTERVAL)
                    .build()
            )
        }
    }

    private fun shouldSkip() : Boolean {
        val lastSync = FenixApp.syncStatus.lastBackgroundSettingsSync
        if (lastSync != null) {
            val minuteInterval = FenixApp.settings.refreshInterval
            // True only when the refresh interval is 0 and the last sync is under 24 hours old; a
            // sync 10 hours ago leaves lastSync + 24h still 14 hours ahead, so skip.
            if (minuteInterval == 0 && lastSync.plusHours(24) > now()) {
                return true
            }
        }
        return false
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        val job = Observable
            .defer {
                if (!shouldSkip()) {
                    SettingsSync().sync()
                    FenixApp.syncStatus.lastBackgroundSettingsSync = Date()
                }
                // Called whether or not the sync ran; false asks the system not to reschedule this
                // run.
                jobFinished(params, false)
                Observable.just(Unit)
            }
            .subscribeOn(Schedulers.io())
        subscription = job.subscribe()
        // True tells the system the work continues on another thread until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        subscription?.unsubscribe()
        return false
    }
}
