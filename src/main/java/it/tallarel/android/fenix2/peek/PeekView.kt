/*
 * Base for full-screen peek views that take raw touch moves, reset on dismissal and report whether
 * they are animating.
 */
package it.tallarel.android.fenix2.peek

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

abstract class PeekView(
        context: Context,
        attrs: AttributeSet?
): FrameLayout(context, attrs) {
    abstract fun onMove(x: Int, y: Int)
    abstract fun clear(): Boolean

    open var isAnimating: Boolean = false
}
