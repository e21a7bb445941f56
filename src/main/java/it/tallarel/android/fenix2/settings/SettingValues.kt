/*
 * A settings row whose SeekBar chooses one entry from an ordered list of (value, display text)
 * pairs. The bar's positions are list indexes, from 0 up to size − 1. The text view follows the
 * bar while it is dragged, but onChange gets the selected value only when a touch ends. setEnabled
 * greys out or enables all three child views together.
 */
package it.tallarel.android.fenix2.settings

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import it.tallarel.android.fenix2.R
import it.tallarel.android.utils.extension.dpToPixel
import it.tallarel.android.utils.extension.getStyledColor

@SuppressLint("ViewConstructor")
internal class SettingValues<out T>(
    context: Context,
    label: Int,
    values: List<Pair<T, String>>,
    initialValue: T,
    onChange: (T) -> Unit
) : FrameLayout(context) {

    private val label: TextView

    private val currentValue: TextView

    private val selector: SeekBar

    init {
        elevation = context.dpToPixel(2)
        setBackgroundColor(context.getStyledColor(R.attr.background_primary))

        LayoutInflater.from(context).inflate(R.layout.view_setting_values, this)
        this.label = findViewById(R.id.label)
        this.label.setText(label)
        currentValue = findViewById(R.id.currentValue)
        this.selector = findViewById(R.id.values)

        // One step per entry. For three entries, max is 2 and the positions are 0, 1 and 2.
        this.selector.max = values.size - 1
        // Uses equality on the first element of each pair. indexOfFirst gives -1 when no pair
        // matches initialValue.
        selector.progress = values.indexOfFirst {
            it.first == initialValue
        }
        currentValue.text = values[this.selector.progress].second
        this.selector.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Runs for every change, including during a drag and changes made in code, so the
                // shown text always matches the bar position.
                currentValue.text = values[progress].second
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Reports only when the user lifts their finger, so a drag across many steps calls
                // onChange once, with the final entry. Changes made without touch tracking are not
                // reported here.
                onChange(values[seekBar.progress].first)
            }
        })
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        label.isEnabled = enabled
        currentValue.isEnabled = enabled
        selector.isEnabled = enabled
    }
}
