package it.tallarel.android.fenix2.tweet.layout

import android.view.View
import android.view.ViewGroup
import it.tallarel.android.fenix2.util.getHeightWithMargins
import it.tallarel.android.fenix2.util.getMeasuredHeightWithMargins

/**
 * The property forms of the margin readings in util, and the view's margin layout params, as the
 * tweet layouts use them.
 */

val View.heightWithMargins: Int
    get() = getHeightWithMargins()

/**
 * Uses the measured height, so it holds after measure, before layout has set the actual height.
 */
val View.measuredHeightWithMargins: Int
    get() = getMeasuredHeightWithMargins()

/**
 * The view's layout params; its parent must give it margin layout params.
 */
fun View.marginLayoutParams(): ViewGroup.MarginLayoutParams = layoutParams as ViewGroup.MarginLayoutParams
