/*
 * Runs a callback on each direct child of a ViewGroup, in index order.
 */
package it.tallarel.android.utils.extension

import android.view.View
import android.view.ViewGroup

fun ViewGroup.forEachChild(f: (View) -> Unit) {
    // When childCount is 0, the range 0..-1 is empty and f is never called.
    for (i in 0..(childCount - 1)) {
        val view = getChildAt(i)
        f(view)
    }
}
fun ViewGroup.forEachChildIndexed(f: (Int, View) -> Unit) {
    for (i in 0..(childCount - 1)) {
        val view = getChildAt(i)
        f(i, view)
    }
}
