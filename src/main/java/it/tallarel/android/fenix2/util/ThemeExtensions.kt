/*
 * Reads theme attributes. getColor resolves a color attribute and falls back to transparent for a
 * null context, and getThemeResourceId resolves an attribute to its resource id.
 */
package it.tallarel.android.fenix2.util

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import androidx.annotation.AttrRes

fun getColor(context: Context?, @AttrRes attr: Int): Int {
    val styleRes = TypedValue().data
    val styledAttributes = context?.obtainStyledAttributes(styleRes, intArrayOf(attr))
    val colorInt = styledAttributes?.getColor(0, 0) ?: Color.TRANSPARENT
    styledAttributes?.recycle()
    return colorInt
}

@AttrRes
private fun getThemeResourceId(themeContext: Context?, @AttrRes attributeResId: Int): Int {
    if (themeContext == null) {
        // Returns 0, the id meaning no resource, when there is no context.
        return 0
    }
    val outValue = TypedValue()
    themeContext.theme.resolveAttribute(attributeResId, outValue, true)
    return outValue.resourceId
}
