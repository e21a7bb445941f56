/*
 * A clickable settings row with a label and an optional summary line. It reuses the flag-row
 * layout with its checkbox hidden. Tapping anywhere on the row runs the supplied callback, and
 * summary() can later replace or hide the summary text.
 */
package it.tallarel.android.fenix2.settings

import android.content.Context
import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.StringRes
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.utils.extension.dpToPixel
import it.tallarel.android.utils.extension.getStyledColor

class SubSetting(context: Context,
                 @StringRes text: Int,
                 summary: String? = null,
                 onClick: () -> Unit) : FrameLayout(context) {

    private val label: TextView
    private val summaryView: TextView
    private val checkbox: CheckBox

    init {
        elevation = context.dpToPixel(2)
        setBackgroundColor(context.getStyledColor(R.attr.background_primary))
        // The layout is attached to this FrameLayout, so it must be inflated before the
        // findViewById lookups below can find its children.
        LayoutInflater.from(context).inflate(R.layout.view_setting_flag, this)
        this.label = findViewById(R.id.label)
        this.summaryView = findViewById(R.id.summary)
        this.checkbox = findViewById(R.id.checkbox)
        this.label.setText(text)
        // The shared layout includes a checkbox, and it is hidden here so the row shows only text.
        checkbox.gone()
        summary(summary)
        setOnClickListener {
            onClick()
        }
    }

    /**
     * A null summary hides the summary view entirely. Any non-null string, even an empty one,
     * makes the view visible.
     */
    fun summary(summary: String?) {
        if (summary != null) {
            summaryView.text = summary
            summaryView.visible()
        } else summaryView.gone()
    }

}
