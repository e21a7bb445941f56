package it.tallarel.android.fenix2.compose

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.R
import it.tallarel.android.utils.extension.addTo
import it.tallarel.android.utils.extension.dpToPixel

import java.util.concurrent.TimeUnit

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.CompositeSubscription

/**
 * Holds each status update for settings.composeUndoInterval seconds behind an "Undo" popup drawn
 * over other apps (ComposeActivity has checked the overlay permission), then hands it to
 * ComposeService. Undo stores the update as a draft and reopens ComposeActivity on it, the way the
 * error notification of ComposeService does. Each update has its own popup; the service stops when
 * the last one is gone.
 */
class ComposeUndoService : Service() {

    companion object {
        private const val ARG_ACCOUNTS = "arg_accounts"
        private const val ARG_STATUS = "arg_status"

        fun start(context: Context, statusUpdate: StatusUpdate, accounts: List<Account>) {
            val intent = Intent(context, ComposeUndoService::class.java)
            intent.putExtra(ARG_STATUS, statusUpdate)
            intent.putExtra(ARG_ACCOUNTS, accounts.toTypedArray())
            context.startService(intent)
        }
    }

    private val subscriptions = CompositeSubscription()
    private val popups = mutableListOf<View>()
    private lateinit var windowManager: WindowManager
    /**
     * stopSelf(lastStartId) stops nothing if a newer start arrived, so an update started as the
     * last popup closes is not dropped.
     */
    private var lastStartId = 0

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        val update = intent?.getParcelableExtra<StatusUpdate>(ARG_STATUS)
        val accounts = intent?.getParcelableArrayExtra(ARG_ACCOUNTS)?.map { it as Account }
        if (update != null && accounts != null) {
            showPopup(update, accounts)
        } else if (popups.isEmpty()) {
            stopSelf()
        }
        // A service killed while waiting is not restarted; its pending updates are lost.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Timers go first, so none fires onto a popup that is being removed.
        subscriptions.unsubscribe()
        popups.forEach { windowManager.removeView(it) }
        popups.clear()
    }

    private fun showPopup(update: StatusUpdate, accounts: List<Account>) {
        val popup = LayoutInflater.from(this).inflate(R.layout.view_compose_undo, null)
        val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                else
                    WindowManager.LayoutParams.TYPE_PHONE,
                // Not focusable, so the app underneath keeps the keyboard and the back key.
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT)
        params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        // Sits 64 dp above the bottom edge.
        params.y = dpToPixel(64).toInt()

        // Sends once the interval has passed without an undo.
        val timer = Observable.timer(FenixApp.settings.composeUndoInterval.toLong(), TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    removePopup(popup)
                    ComposeService.send(this, accounts, update)
                }
                .addTo(subscriptions)

        popup.findViewById<View>(R.id.undo).setOnClickListener {
            // remove() also unsubscribes the timer, so an undone update is never sent.
            subscriptions.remove(timer)
            removePopup(popup)
            val draftId = FenixApp.database.drafts.add(update)
            startActivity(Intent(this, ComposeActivity::class.java)
                    .putExtra(ComposeActivity.ACTION_FROM_DRAFT, draftId)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        // Tracked so onDestroy can remove every popup still on screen.
        popups.add(popup)
        windowManager.addView(popup, params)
    }

    /**
     * The popup must still be in the window. The service stops once no popup is left.
     */
    private fun removePopup(popup: View) {
        windowManager.removeView(popup)
        popups.remove(popup)
        if (popups.isEmpty()) {
            stopSelf(lastStartId)
        }
    }
}
