/*
 * Receives the broadcast sent when a target is picked in the share chooser and stores the chosen
 * component in the app settings, which is null if the extra is missing.
 */
package it.tallarel.android.fenix2.util

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import it.tallarel.android.fenix2.FenixApp
import timber.log.Timber

class ShareBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val component = intent?.extras?.getParcelable<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT)
        Timber.d("$component")
        FenixApp.settings.lastSharePlainText = component
    }
}
