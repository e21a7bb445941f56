package it.tallarel.android.fenix2.util

import android.view.View
import android.view.ViewTreeObserver

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

/**
 * false hides with GONE, not INVISIBLE, so the view gives up its space.
 */
fun View.visible(isVisible: Boolean) {
    visibility = if (isVisible) View.VISIBLE else View.GONE
}

inline fun View.oncePreDraw(crossinline f: (view: View) -> Unit) {
    viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            // Removed before f runs so f executes only once. Returning true lets the frame draw.
            viewTreeObserver.removeOnPreDrawListener(this)
            f(this@oncePreDraw)
            return true
        }
    })
}

fun View.isVisible() = visibility == View.VISIBLE
fun View.isNotVisible() = !isVisible()

fun View.fadeIn() {
    visibility = View.VISIBLE

    viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            viewTreeObserver.removeOnPreDrawListener(this)

            // Alpha resets in pre-draw, just before the first frame, then animates back to fully
            // opaque.
            alpha = 0.0f
            animate().alpha(1.0f)

            return true
        }
    })
}
