/*
 * An action button that remembers its own rectangle on screen, so a finger position can be tested
 * against it without a layout pass.
 */
package it.tallarel.android.fenix2.peek

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.ImageView

class PeekActionView(context: Context?, attrs: AttributeSet?) : ImageView(context, attrs) {
    /**
     * Reused by every updateBounds call, so no array is allocated.
     */
    private val coords = IntArray(2, { -1 })
    val bounds = Rect()
    var label: String = ""

    fun clearBounds() {
        bounds.setEmpty()
    }

    /**
     * Must run after layout, because it reads width, height and the view's current position on
     * screen.
     */
    fun updateBounds() {
        getLocationOnScreen(coords)
        bounds.left = coords[0]
        bounds.top = coords[1]
        bounds.right = bounds.left + width
        bounds.bottom = bounds.top + height
    }

    /**
     * Always false while the bounds are empty.
     */
    fun onMove(x: Int, y: Int): Boolean {
        return bounds.contains(x, y)
    }
}
