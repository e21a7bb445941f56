/*
 * Runs as a queued background job that downloads the thumbnails and author profile images of newer
 * tweets ahead of time. It does nothing when the network is down, or when the preload setting
 * rules the connection out. Otherwise it goes through every column of every account. After each
 * tweet it saves that tweet's id as the column's last preloaded position, so the next run starts
 * after it.
 */
package it.tallarel.android.fenix2.sync

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.store.ColumnsStore
import it.tallarel.android.fenix2.data.store.TweetsStore
import it.tallarel.android.fenix2.settings.PreloadMediaSetting
import it.tallarel.android.utils.extension.isNetworkAvailable
import it.tallarel.android.utils.extension.isOnWifi
import timber.log.Timber

class PreloadMediaService: JobIntentService() {

    /**
     * The stores are lazy so the database is not touched until the job actually runs.
     */
    private val tweetStore: TweetsStore by lazy { FenixApp.database.tweetStore }
    private val columnStore: ColumnsStore by lazy { FenixApp.database.columnStore }

    private fun preloadMedia(column: Column) {
        val images = Glide.with(applicationContext)
        Timber.d("Preloading images for $column")
        for (it in tweetStore.getNewer(column, column.lastPreloaded)) {
            it.mediaEntities?.filterNotNull()?.forEach {
                // Each download-only request has original size, so the cached file is the full
                // image and not a resized copy.
                images.load(it.thumbUrl).downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
            }
            images.load(it.user.profileImageUrl).downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
            // Progress is saved after each tweet, so a run that stops partway through does not
            // start those tweets again next time.
            columnStore.updateLastPreload(column, it.id)
        }
    }

    companion object {
        fun start(context: Context) {
            // A fixed job id is passed with an empty intent; onHandleWork reads nothing from the
            // intent.
            JobIntentService.enqueueWork(context, PreloadMediaService::class.java, 9876, Intent())
        }
    }

    override fun onHandleWork(intent: Intent) {
        if (!isNetworkAvailable()) {
            Timber.w("Skipping media preloading, newtwork not available")
            return
        }
        val preloadMedia = when (FenixApp.settings.preloadMedia) {
            PreloadMediaSetting.NEVER -> false
            // WIFI_ONLY preloads only when the device is on WiFi, NEVER always skips, and ALWAYS
            // always preloads.
            PreloadMediaSetting.WIFI_ONLY -> isOnWifi()
            PreloadMediaSetting.ALWAYS -> true
        }
        if (!preloadMedia) {
            Timber.w("Skipping media preloading, not on WiFi or disabled")
            return
        }
        val accounts = FenixApp.database.accountStore.getImmediate() ?: emptyList()
        for (account in accounts) {
            val columns = columnStore.getImmediate(account.id) ?: emptyList()
            columns.forEach { preloadMedia(it) }
        }
        Timber.d("Preloading done")
    }
}
