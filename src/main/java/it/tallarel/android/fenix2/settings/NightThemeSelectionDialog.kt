/*
 * List dialog for picking the night-mode theme. It offers only the nightThemez entries whose
 * accentIndex matches the current main color, marks the saved nightModeTheme and shows no cancel
 * button.
 */
package it.tallarel.android.fenix2.settings

import android.app.Activity
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.theme.nightThemez
import it.tallarel.android.fenix2.util.FenixTheme
import it.tallarel.android.utils.adapter.BindableListAdapter
import it.tallarel.android.utils.dialog.BaseListDialog

class NightThemeSelectionDialog : BaseListDialog<FenixTheme>() {

    override fun getTitle(): String = getString(R.string.night_theme)

    override fun initAdapter(activity: Activity): BindableListAdapter<FenixTheme> {
        val selected = FenixApp.settings.nightModeTheme
        val currentAccent = FenixApp.settings.currentMainColor
        // If no night theme has the current accent, the list is empty.
        val items = nightThemez.filter { it.accentIndex == currentAccent }
        return ThemeSelectionDialog.ThemeAdapter(context, selected, items)
    }

    override fun showCancelButton(): Boolean = false
}
