/*
 * Lists the three media-preload choices a dropdown setting can offer, each labelled from a string
 * resource.
 */
package it.tallarel.android.fenix2.settings

import android.content.Context

import it.tallarel.android.fenix2.R

enum class PreloadMediaSetting(private val labelId: Int) : SettingDropDown.Value {
    NEVER(R.string.never),
    WIFI_ONLY(R.string.only_on_wifi),
    ALWAYS(R.string.always);

    override fun label(context: Context) = context.getString(labelId)
}
