/*
 * Shows a list dialog of the themes that share the current main color, and each row previews that
 * theme's background, toolbar and accent. initAdapter filters themez by accent index. It passes
 * the current theme's position within the filtered list, and bindView compares that position to
 * mark the selected row. getTheme turns a style resource into ThemeColors by reading its
 * attributes.
 */
package it.tallarel.android.fenix2.settings

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StyleRes

import com.google.android.material.floatingactionbutton.FloatingActionButton

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.theme.themez
import it.tallarel.android.fenix2.util.FenixTheme
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.utils.adapter.BindableListAdapter
import it.tallarel.android.utils.dialog.BaseListDialog

class ThemeSelectionDialog : BaseListDialog<FenixTheme>() {

    override fun getTitle(): String = getString(R.string.theme)

    override fun initAdapter(activity: Activity): BindableListAdapter<FenixTheme> {
        val currentTheme = themez[FenixApp.settings.currentTheme]
        val currentMainColor = FenixApp.settings.currentMainColor
        val colorThemes = (themez.filter {
            it.accentIndex == currentMainColor
        })
        // The index is relative to the filtered list, not to themez. If the current theme's accent
        // differs from the main color, indexOf gives -1 and no row shows the marker.
        return ThemeAdapter(context, colorThemes.indexOf(currentTheme), colorThemes)
    }

    override fun showCancelButton(): Boolean = false

    class ThemeAdapter(context: Context?, private val currentTheme: Int, items: List<FenixTheme>)
        : BindableListAdapter<FenixTheme>(context, 0, items) {

        override fun newView(inflater: LayoutInflater, position: Int, container: ViewGroup?): View =
                inflater.inflate(R.layout.view_theme_preview_row, container, false)

        override fun bindView(item: FenixTheme, position: Int, view: View) {
            // Colors are resolved from the row's style on every bind, which builds a fresh
            // Resources.Theme each time.
            val theme = getTheme(context, item.main)

            view.findViewById<View>(R.id.background).setBackgroundColor(theme.background)
            view.findViewById<FloatingActionButton>(R.id.floating_button).backgroundTintList =
                    ColorStateList.valueOf(theme.colorAccent)
            view.findViewById<View>(R.id.toolbar).setBackgroundColor(theme.toolbar)
            // The title is always white, whatever text color the theme defines.
            view.findViewById<TextView>(R.id.title).setTextColor(Color.WHITE)

            val currentMarker = view.findViewById<View>(R.id.current_theme)
            // Both branches are needed because list rows are recycled, and a reused view would
            // otherwise keep a stale marker.
            if (position == currentTheme) currentMarker.visible() else currentMarker.gone()
        }

    }

}

fun getTheme(context: Context, @StyleRes style: Int): ThemeColors {
    val theme = context.resources.newTheme()
    theme.applyStyle(style, true)
    // The order of this array fixes the indexes read below: 0 accent, 1 background, 2 toolbar, 3
    // text, 4 secondary text.
    val attrs = theme.obtainStyledAttributes(intArrayOf(
            R.attr.colorAccent, R.attr.background_primary, R.attr.colorPrimary,
            android.R.attr.textColorPrimary, android.R.attr.textColorSecondary
    ))
    // An attribute the style does not define falls back to 0, which is fully transparent.
    val colors = ThemeColors(
            colorAccent = attrs.getColor(0, 0),
            background = attrs.getColor(1, 0),
            toolbar = attrs.getColor(2, 0),
            text = attrs.getColor(3, 0),
            textSecondary = attrs.getColor(4, 0)
    )
    // The TypedArray is recycled only after every color has been copied out, and it must not be
    // read afterward.
    attrs.recycle()
    return colors
}
