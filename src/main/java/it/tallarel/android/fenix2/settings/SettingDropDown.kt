/*
 * Builds a settings row that shows a label and the current value, and opens a popup menu of all
 * choices when tapped. Picking an entry updates the shown value and reports the chosen item
 * through onChange. The row keeps no selected value of its own.
 */
package it.tallarel.android.fenix2.settings

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.PopupMenu
import android.widget.TextView

import it.tallarel.android.fenix2.R
import it.tallarel.android.utils.extension.dpToPixel
import it.tallarel.android.utils.extension.getStyledColor

class SettingDropDown<T: SettingDropDown.Value>(
        context: Context,
        label: Int,
        items: Array<T>,
        initialValue: T,
        onChange: (T) -> Unit
) : FrameLayout(context) {

    init {
        elevation = context.dpToPixel(2)

        setBackgroundColor(context.getStyledColor(R.attr.background_primary))

        LayoutInflater.from(context).inflate(R.layout.view_setting_drop_down, this)

        findViewById<TextView>(R.id.label).setText(label)

        val value = findViewById<TextView>(R.id.currentValue)
        value.text = initialValue.label(context)

        val popupMenu = PopupMenu(context, value)
        // Each menu item's id is its index in items, and the click listener uses that id to map a
        // pick back to its value. For example, picking the second entry gives id 1, so the
        // listener reads items[1].
        items.forEachIndexed { i, item -> popupMenu.menu.add(0, i, 0, item.label(context)) }

        setOnClickListener { popupMenu.show() }
        popupMenu.setOnMenuItemClickListener {
            val item = items[it.itemId]
            value.text = item.label(context)
            onChange(item)
            true
        }
    }

    /**
     * Anything shown in the dropdown supplies its own text, resolved with the given context each
     * time it is displayed.
     */
    interface Value {
        fun label(context: Context): CharSequence
    }
}
