package it.tallarel.android.fenix2.compose

import android.view.View
import android.view.ViewGroup
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.MutableListAdapter

/**
 * Grid of GIF search results; each row is a single ImageView that GifViewHolder fills.
 */
class GifAdapter : MutableListAdapter<GifResult, GifViewHolder>() {

  /**
   * Every view type uses the same layout.
   */
  override fun rowLayout(viewType: Int) = R.layout.view_gif_result

  override fun onCreateViewHolder(view: View, parent: ViewGroup, viewType: Int) = GifViewHolder(view)
}
