/*
 * Shows each trend string as one text row in the user's chosen font.
 */
package it.tallarel.android.fenix2.columns.trends

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.settings.FontType
import it.tallarel.android.fenix2.util.MutableListAdapter

class LocalTrendsAdapter : MutableListAdapter<String, LocalTrendsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(view: View, parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(view)
    }

    override fun rowLayout(viewType: Int): Int {
        return R.layout.item_simple_text
    }

    class ViewHolder(view: View) : MutableListAdapter.ViewHolder<String>(view) {

        /**
         * The font setting is read once, when the holder is created, so only rows created after a
         * change use the new font.
         */
        init {
            val fontType = FenixApp.settings.fontType
            if (fontType != FontType.DEFAULT) {
                val name = fontType.fontName
                val textView = itemView as TextView
                // Keeps the row's current style, such as bold, and changes only the family.
                textView.typeface = Typeface.create(name, textView.typeface.style)
            }
        }

        override fun bindTo(value: String) {
            (itemView as TextView).text = value
        }
    }
}
