/*
 * Shortcuts for View visibility, plus two hooks that run once just before the next draw. Each
 * pre-draw listener removes itself on its first call and returns true, so that frame still draws.
 */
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
 * false maps to GONE, not INVISIBLE, so the view also gives up its layout space.
 */
fun View.visible(isVisible: Boolean) {
    visibility = if (isVisible) View.VISIBLE else View.GONE
}

/**
 * crossinline lets f run inside the listener object while forbidding a non-local return from it.
 */
inline fun View.oncePreDraw(crossinline f: (view: View) -> Unit) {
    viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            viewTreeObserver.removeOnPreDrawListener(this)
            f(this@oncePreDraw)
            return true
        }
    })
}

fun View.isVisible() = visibility == View.VISIBLE
fun View.isNotVisible() = !isVisible()

/**
 * The same readings as properties, for the callers that read them so.
 */
val View.isVisible @JvmName("isVisibleProperty") get() = isVisible()
val View.isNotVisible @JvmName("isNotVisibleProperty") get() = isNotVisible()

/**
 * The same readings as plain functions taking the view; their own JVM names keep them apart from
 * the extensions.
 */
@JvmName("goneOf")
fun gone(view: View) = view.gone()

@JvmName("visibleOf")
fun visible(view: View) = view.visible()

@JvmName("isVisibleOf")
fun isVisible(view: View) = view.isVisible()

@JvmName("isNotVisibleOf")
fun isNotVisible(view: View) = view.isNotVisible()

fun View.fadeIn() {
    visibility = View.VISIBLE

    viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            viewTreeObserver.removeOnPreDrawListener(this)

            // Alpha drops to 0 only at pre-draw, after layout, and then animates to fully opaque
            // with the default duration.
            alpha = 0.0f
            animate().alpha(1.0f)

            return true
        }
    })
}
