/*
 * Holds the tweet layout choices offered by a drop-down setting; each constant keeps a string
 * resource id that label resolves to text.
 */
package it.tallarel.android.fenix2.settings

import android.content.Context
import androidx.annotation.StringRes
import it.tallarel.android.fenix2.R

enum class TweetLayoutSetting(@StringRes private val labelId: Int) : SettingDropDown.Value {
    REGULAR(R.string.regular),
    WIDE(R.string.wide),
    COMPACT(R.string.compact),
    CONDENSED(R.string.condensed);

    override fun label(context: Context): String = context.getString(labelId)
}
