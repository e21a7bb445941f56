/*
 * Sets up the app's shared services once per process when the Application is created. onCreate
 * starts crash and analytics reporting, starts EmojiCompat loading a downloadable emoji font, and
 * then builds the data, settings, API, sync-status and notification modules, storing each in the
 * companion object. It also creates a disk-backed cache and a looping playback Config for autoplay
 * video. onTrimMemory lets the video helper release its resources once the app is in the
 * background.
 */
package it.tallarel.android.fenix2

import android.app.Application
import android.content.Context

import androidx.core.provider.FontRequest
import androidx.emoji.text.EmojiCompat
import androidx.emoji.text.FontRequestEmojiCompatConfig

import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheEvictor
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes

import im.ene.toro.exoplayer.Config
import im.ene.toro.exoplayer.MediaSourceBuilder
import im.ene.toro.exoplayer.ToroExo

import it.tallarel.android.fenix2.api.ApiModule
import it.tallarel.android.fenix2.data.db.DatabaseModule
import it.tallarel.android.fenix2.notifications.Notifications
import it.tallarel.android.fenix2.settings.Settings
import it.tallarel.android.fenix2.settings.SyncStatus

import java.io.File

import timber.log.Timber

class FenixApp : Application() {

    /**
     * These are process-wide singletons assigned only in onCreate; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    companion object {

        lateinit var database: DatabaseModule

        lateinit var settings: Settings

        lateinit var api: ApiModule

        lateinit var syncStatus: SyncStatus

        lateinit var notifications: Notifications

        lateinit var autoplayConfig: Config
    }

    private lateinit var autoplayCache: Cache

    override fun onCreate() {
        super.onCreate()

        AppCenter.start(
                this,
                "YOUR_APPCENTER_APP_SECRET",
                Analytics::class.java,
                Crashes::class.java
        )

        //Init EmojiCompat
        val fontRequest = FontRequest(
                "com.google.android.gms.fonts",
                "com.google.android.gms",
                "Noto Color Emoji Compat",
                R.array.com_google_android_gms_fonts_certs)
        // setReplaceAll(true) makes EmojiCompat render every emoji with the downloaded font, not
        // only those the system font lacks; the callbacks only log the outcome.
        EmojiCompat.init(FontRequestEmojiCompatConfig(applicationContext, fontRequest)
                .setReplaceAll(true)
                .registerInitCallback(object : EmojiCompat.InitCallback() {
                    override fun onInitialized() {
                        Timber.d("EmojiCompat initialized")
                    }

                    override fun onFailed(throwable: Throwable?) {
                        Timber.e("EmojiCompat initialization failed", throwable)
                    }
                })
        )


        // Order matters: Settings needs the database, ApiModule needs settings, and Notifications
        // needs database, settings and syncStatus, so each must already exist when the next one is
        // built.
        database = DatabaseModule(this)
        settings = Settings(this, database)
        api = ApiModule(this, settings)
        syncStatus = SyncStatus(this)
        notifications = Notifications(this, database, settings, syncStatus)

        // The evictor caps the cache at 1024 * 1024 * 2 = 2,097,152 bytes (2 MiB), removing least
        // recently used entries once that size is exceeded.
        autoplayCache = SimpleCache(File("${cacheDir.path}/autoplay"), LeastRecentlyUsedCacheEvictor(1024L * 1024L * 2L))
        // LOOPING makes autoplayed media repeat, and its media is cached in autoplayCache.
        autoplayConfig = Config.Builder()
                .setMediaSourceBuilder(MediaSourceBuilder.LOOPING)
                .setCache(autoplayCache)
                .build()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Levels at or above TRIM_MEMORY_BACKGROUND, such as MODERATE and COMPLETE, mean the app
        // is in the background, so cleanup runs there and not for foreground trim levels.
        if (level >= TRIM_MEMORY_BACKGROUND)
            ToroExo.with(this).cleanUp()
    }
}
