/*
 * Grid adapter that shows one swatch per color string and puts a check on the row whose position
 * equals currentSelection. Taps pass the row's adapter position to onSelected. The selection is
 * fixed when the adapter is built, so moving the check needs a new adapter.
 */
package it.tallarel.android.fenix2.settings

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.ListAdapter
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.visible

class MainColorAdapter(items: List<String>,
                       private val currentSelection: Int,
                       private val onSelected: (Int) -> Unit) : ListAdapter<String, MainColorAdapter.ViewHolder>(items) {

    override fun rowLayout(viewType: Int) = R.layout.main_color_preview

    override fun bindViewHolder(holder: ViewHolder, position: Int, item: String) {
        // Selection is matched by index, so a currentSelection outside the list leaves every row
        // unchecked.
        holder.bindTo(item, currentSelection == position)
    }

    override fun onCreateViewHolder(view: View, parent: ViewGroup, viewType: Int) =
            ViewHolder(view).apply {
                itemView.setOnClickListener {
                    onSelected.invoke(adapterPosition)
                }
            }

    class ViewHolder(view: View) : ListAdapter.ViewHolder<String>(view) {
        private val colorPreview: View = view.findViewById(R.id.color_preview)
        private val check: View = view.findViewById(R.id.check)


        override fun bindTo(value: String) {
            // Binding needs the selection state, see bindTo(value, checked)
        }

        /**
         * This expects the preview's background to be a GradientDrawable, and Color.parseColor
         * throws on strings it can't parse.
         */
        fun bindTo(value: String, checked: Boolean) {
            (colorPreview.background as GradientDrawable).setColor(Color.parseColor(value))
            if (checked) check.visible() else check.gone()
        }
    }
}
