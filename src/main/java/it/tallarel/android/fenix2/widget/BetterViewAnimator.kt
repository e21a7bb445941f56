package it.tallarel.android.fenix2.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ViewAnimator

/**
 * A ViewAnimator for the loading/content/empty pattern: child 0 shows while loading, 1 holds the
 * content and 2 the empty state. Can be used as a layout tag.
 */
open class BetterViewAnimator : ViewAnimator {

    constructor(context: Context) : super(context)

    /**
     * Used when inflated from a layout; its XML attributes arrive in attrs.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
