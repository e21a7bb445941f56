/*
 * Builds a clickable settings row for the main color: a slightly raised frame on the theme's
 * primary background. It inflates its layout into itself and forwards each click to onClick.
 */
package it.tallarel.android.fenix2.settings

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import it.tallarel.android.fenix2.R
import it.tallarel.android.utils.extension.dpToPixel
import it.tallarel.android.utils.extension.getStyledColor

class MainColorSetting(context: Context, onClick: () -> Unit) : FrameLayout(context) {

    private val label: TextView

    init {
        elevation = context.dpToPixel(2)
        setBackgroundColor(context.getStyledColor(R.attr.background_primary))
        LayoutInflater.from(context).inflate(R.layout.view_setting_main_color, this)
        // This must come after inflate, because the label exists only once the layout is attached.
        label = findViewById(R.id.label)
        label.setText(R.string.main_color)
        setOnClickListener { onClick() }
    }
}
