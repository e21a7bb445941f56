package it.tallarel.android.fenix2.util

import android.view.View
import android.view.ViewGroup

/**
 * Sizes that include the view's margins, and a layout call that places a view inside its margins.
 * Each reading also exists as a plain function taking the view; those carry their own JVM names
 * because they would otherwise compile to the same signatures as the extensions.
 */

private val View.margins: ViewGroup.MarginLayoutParams?
    get() = layoutParams as? ViewGroup.MarginLayoutParams

/**
 * A view whose layout params carry no margins counts as having zero margin, here and in
 * layoutView.
 */
private val View.horizontalMargins: Int
    get() = margins?.let { it.leftMargin + it.rightMargin } ?: 0

private val View.verticalMargins: Int
    get() = margins?.let { it.topMargin + it.bottomMargin } ?: 0

/**
 * width and height are only set by layout; before that, use the measured forms.
 */
fun View.getWidthWithMargins(): Int = width + horizontalMargins

fun View.getHeightWithMargins(): Int = height + verticalMargins

fun View.getMeasuredWidthWithMargins(): Int = measuredWidth + horizontalMargins

fun View.getMeasuredHeightWithMargins(): Int = measuredHeight + verticalMargins

/**
 * Lays the view out with the given size at (left, top) moved in by its left and top margins, so
 * (left, top) is the corner of the space the view takes with its margins.
 */
fun View.layoutView(left: Int, top: Int, width: Int, height: Int) {
    // For example, left 10 with leftMargin 4 and width 50 lays the view at 14..64. The right and
    // bottom margins are not applied, because the size is passed in.
    val l = left + (margins?.leftMargin ?: 0)
    val t = top + (margins?.topMargin ?: 0)
    layout(l, t, l + width, t + height)
}

@JvmName("widthWithMarginsOf")
fun getWidthWithMargins(view: View): Int = view.getWidthWithMargins()

@JvmName("heightWithMarginsOf")
fun getHeightWithMargins(view: View): Int = view.getHeightWithMargins()

@JvmName("measuredWidthWithMarginsOf")
fun getMeasuredWidthWithMargins(view: View): Int = view.getMeasuredWidthWithMargins()

@JvmName("measuredHeightWithMarginsOf")
fun getMeasuredHeightWithMargins(view: View): Int = view.getMeasuredHeightWithMargins()

@JvmName("layoutViewOf")
fun layoutView(view: View, left: Int, top: Int, width: Int, height: Int) = view.layoutView(left, top, width, height)
