/*
 * A settings row that shows a label and a checkbox, drawn on a raised background, and passes every
 * change of the checkbox state to onChange. Tapping anywhere on the row flips the checkbox, so row
 * taps, direct checkbox taps and setChecked all pass through the same change listener. The
 * secondary constructor only resolves a string resource and then calls the primary one.
 */
package it.tallarel.android.fenix2.settings

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.TextView
import it.tallarel.android.fenix2.R
import it.tallarel.android.utils.extension.dpToPixel
import it.tallarel.android.utils.extension.getStyledColor

@SuppressLint("ViewConstructor")
internal class SettingFlag(
    context: Context,
    text: String,
    initialValue: Boolean = false,
    onChange: (Boolean) -> Unit
) : FrameLayout(context) {
    private val label: TextView

    private val checkbox: CheckBox

    init {
        elevation = context.dpToPixel(2)
        setBackgroundColor(context.getStyledColor(R.attr.background_primary))

        LayoutInflater.from(context).inflate(R.layout.view_setting_flag, this)

        label = findViewById(R.id.label)
        checkbox = findViewById(R.id.checkbox)

        // Without an id the checkbox's state is not saved or restored by id, so several rows built
        // from the same layout cannot restore into each other.
        checkbox.id = View.NO_ID
        label.text = text
        // The initial value is set before the listener is attached, so building the row never
        // calls onChange.
        checkbox.isChecked = initialValue
        checkbox.setOnCheckedChangeListener { _, isChecked ->
            onChange(isChecked)
        }
        // Flipping the checkbox here fires its change listener, so a row tap reports to onChange
        // like a direct tap.
        setOnClickListener {
            checkbox.isChecked = !checkbox.isChecked
        }
    }

    /**
     * Creates a new setting flag that can be turned on or off.
     *
     * @param context parent context
     * @param text string resource id of the setting label
     */
    constructor(context: Context, text: Int, initialValue: Boolean = false, onChange: (Boolean) -> Unit) :
            this(context, context.getString(text), initialValue, onChange)

    val isChecked get() = checkbox.isChecked

    /**
     * onChange runs only when value differs from the current state.
     */
    fun setChecked(value: Boolean) {
        checkbox.isChecked = value
    }
}
