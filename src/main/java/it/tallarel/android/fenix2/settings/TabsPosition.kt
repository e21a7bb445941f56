/*
 * Lists the three tab placements as drop-down choices. Each choice shows a label resolved from its
 * string resource at display time.
 */
package it.tallarel.android.fenix2.settings

import android.content.Context
import androidx.annotation.StringRes

import it.tallarel.android.fenix2.R

enum class TabsPosition(@StringRes private val labelId: Int) : SettingDropDown.Value {

    NONE(R.string.none),
    TOP(R.string.top),
    BOTTOM(R.string.bottom);

    override fun label(context: Context): String = context.getString(labelId)

}
