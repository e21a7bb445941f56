/*
 * Lists the emoji styles offered in a settings drop-down, each labelled from a string resource.
 * Only OREO's label is processed by EmojiCompat.
 */
package it.tallarel.android.fenix2.emoji

import android.content.Context
import androidx.annotation.StringRes
import androidx.emoji.text.EmojiCompat
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.settings.SettingDropDown

enum class EmojiSetting(@StringRes private val labelId: Int) : SettingDropDown.Value {
    DEVICE(R.string.device_emoji),
    OREO(R.string.android_oreo_emoji);

    override fun label(context: Context): CharSequence {
        return when (this) {
            // EmojiCompat.get() requires EmojiCompat to have been initialized before the label is
            // requested.
            OREO -> EmojiCompat.get().process(context.getString(labelId))
            else -> context.getString(labelId)
        }
    }
}
