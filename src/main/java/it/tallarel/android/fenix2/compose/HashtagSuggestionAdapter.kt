/*
 * Shows hashtag suggestions as text rows with a leading hash. A tapped row's suggestion, without
 * the hash, goes to the callback given at construction.
 */
package it.tallarel.android.fenix2.compose

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.MutableListAdapter

class HashtagSuggestionAdapter(private val onSuggestionSelected: (String) -> Unit): MutableListAdapter<String, HashtagSuggestionAdapter.ViewHolder>() {

  override fun onCreateViewHolder(view: View, parent: ViewGroup, viewType: Int): HashtagSuggestionAdapter.ViewHolder {
    val holder = HashtagSuggestionAdapter.ViewHolder(view)
    holder.itemView.setOnClickListener({
      // The position is read at click time through adapterPosition, so the callback gets the item
      // bound now rather than the one present when the holder was created.
      onSuggestionSelected(get(holder.adapterPosition))
    })
    return holder
  }

  override fun rowLayout(viewType: Int) = R.layout.view_compose_hashtag_suggestion

  class ViewHolder(view: View): MutableListAdapter.ViewHolder<String>(view) {
    override fun bindTo(value: String) {
      (itemView as TextView).text = "#$value"
    }
  }
}
