/*
 * Sets or removes a solid color tint on an ImageView.
 */
package it.tallarel.android.utils.extension

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.widget.ImageView
import androidx.annotation.ColorInt

fun ImageView.clearTint() = clearColorFilter()
/**
 * SRC_IN keeps the image's alpha but replaces every visible pixel's color with the given color.
 */
fun ImageView.tint(@ColorInt color: Int) = setColorFilter(PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN))
