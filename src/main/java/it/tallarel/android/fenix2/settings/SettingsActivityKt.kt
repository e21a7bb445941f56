/*
 * Activity helpers for settings screens. divider inflates the shared divider layout without
 * attaching it. separator builds a flat, full-width blank spacer for a LinearLayout.
 */
package it.tallarel.android.fenix2.settings

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import it.tallarel.android.fenix2.R
import it.tallarel.android.utils.extension.dpToPixel

internal fun Activity.divider(parent: ViewGroup): View = layoutInflater
        .inflate(R.layout.view_setting_divider, parent, false)

/**
 * height is in dp and is converted to pixels, with any fraction dropped, so the default 48 gives
 * 48 dp of space.
 */
internal fun Activity.separator(height: Int = 48) = View(this).apply {
    layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        context.dpToPixel(height).toInt()
    )
    elevation = 0f
}
