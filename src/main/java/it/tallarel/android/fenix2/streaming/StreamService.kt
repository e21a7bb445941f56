/*
 * A bound Android service that keeps one AccountStream per stored account. onCreate subscribes to
 * the account store. Every emission stops and discards the current streams, then starts one for
 * each account in the new list. onDestroy ends that subscription and stops all streams.
 */
package it.tallarel.android.fenix2.streaming

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.utils.extension.addTo

import rx.subscriptions.CompositeSubscription

import timber.log.Timber

class StreamService: Service() {

    private val mBinder = LocalBinder()
    private val streams = mutableListOf<AccountStream>()

    private val subscriptions = CompositeSubscription()

    /**
     * Gives clients in the same process direct access to the service instance.
     */
    inner class LocalBinder : Binder() {
        fun getService(): StreamService {
            return this@StreamService
        }
    }

    override fun onBind(intent: Intent): IBinder {
        Timber.d("STREAM on bind")
        return mBinder
    }

    override fun onCreate() {
        super.onCreate()
        Timber.d("STREAM on create")

        FenixApp.database.accountStore
                .get()
                .subscribe {
                    // Old streams are stopped before new ones start, so one account never has two
                    // running streams from this list.
                    streams.forEach { it.stop() }
                    streams.clear()
                    streams.addAll(it.map { AccountStream(it) })
                    streams.forEach { it.start() }
                }
                .addTo(subscriptions)
    }

    override fun onDestroy() {
        Timber.d("STREAM on destroy")
        // Unsubscribing first means no late emission can start new streams after they are stopped.
        subscriptions.unsubscribe()
        streams.forEach { it.stop() }
        streams.clear()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Tells the system not to recreate the service after killing it.
        return START_NOT_STICKY
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Timber.d("STREAM on unbind")
        return super.onUnbind(intent)
    }
}
