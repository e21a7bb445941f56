/*
 * Maps each streaming choice in a settings drop-down to a localized label and to a yes/no decision
 * on whether to stream.
 */
package it.tallarel.android.fenix2.streaming

import android.content.Context

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.settings.SettingDropDown
import it.tallarel.android.utils.extension.isOnWifi

enum class StreamingSetting(private val labelId: Int): SettingDropDown.Value {
    NEVER(R.string.never),
    WIFI_ONLY(R.string.only_on_wifi),
    ALWAYS(R.string.always);

    override fun label(context: Context) = context.getString(labelId)

    fun shouldStream(context: Context) = when (this) {
        NEVER -> false
        // Checked on each call, so the answer follows whatever network is current at that moment.
        WIFI_ONLY -> context.isOnWifi()
        ALWAYS -> true
    }
}
