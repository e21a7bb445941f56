package it.tallarel.android.fenix2.sync

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.appwidget.updateUnreadWidgets

import java.util.Date

import timber.log.Timber

class SyncWorker(val context: Context, params: WorkerParameters) : Worker(context, params) {

    /**
     * Steps run in order: accounts, favorites, trim, widgets, timestamp, then media preload. An
     * exception in any step skips the rest, including the timestamp.
     */
    override fun doWork() : Result {
    Timber.d("SyncWorker DO WORK")
        AccountsSync().sync()
    FavoriteSync().sync()

    FenixApp.database.userStore.trim()
    FenixApp.database.tweetStore.trimQuoted()
    FenixApp.syncStatus.lastTrim = Date()

    updateUnreadWidgets(context)

    FenixApp.syncStatus.lastBackgroundSync = Date()

        Timber.d("SyncWorker  SYNC COMPLETED")

        PreloadMediaService.start(context)

        return Result.success()
    }
}
