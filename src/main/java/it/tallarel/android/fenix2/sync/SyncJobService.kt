/*
 * Runs a background sync job on an IO thread: it syncs accounts, then favorites, refreshes the
 * unread widgets, records the sync time, starts media preloading and then reports the job
 * finished. onStartJob returns true so the job stays open until jobFinished is called. onStopJob
 * unsubscribes the work held in the shared subscription set.
 */
package it.tallarel.android.fenix2.sync

import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.appwidget.updateUnreadWidgets
import it.tallarel.android.utils.extension.addTo

import java.util.Date

import rx.Observable
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

import timber.log.Timber

class SyncJobService : JobService() {

    private val subscriptions = CompositeSubscription()

    override fun onStartJob(job: JobParameters): Boolean {
        Observable.defer {
            AccountsSync().sync()
            FavoriteSync().sync()
            updateUnreadWidgets()
            FenixApp.syncStatus.lastBackgroundSync = Date()
            Timber.d("SyncJobService  SYNC COMPLETED")

            PreloadMediaService.start(this)
            // False means this run asks not to be rescheduled.
            jobFinished(job, false)
            Observable.just(Unit)
        }.subscribeOn(Schedulers.io())
                .subscribe()
                .addTo(subscriptions)
        return true
    }

    override fun onStopJob(job: JobParameters?): Boolean {
        Timber.d("SyncJobService  ON STOP JOB")
        subscriptions.unsubscribe()
        // False means a stopped job is not retried.
        return false
    }
}
