package it.tallarel.android.fenix2.profile

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import it.tallarel.android.utils.extension.dpToPixel

/**
 * Keeps a gap between the avatars of a horizontal row; the first avatar stays on the row's start
 * edge.
 */
class UserAvatarDecorator(context: Context) : RecyclerView.ItemDecoration() {

    private val spacing = context.dpToPixel(8).toInt()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Position 0 and NO_POSITION (-1, for a view being removed) get no offset. Every later
        // item gets spacing on its left.
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.left = spacing
        }
    }
}
