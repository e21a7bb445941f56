/*
 * Holds the five resolved colors of one theme, as getTheme fills them for preview rows.
 */
package it.tallarel.android.fenix2.settings

import androidx.annotation.ColorInt

data class ThemeColors(
        @ColorInt val colorAccent: Int,
        @ColorInt val background: Int,
        @ColorInt val toolbar: Int,
        @ColorInt val text: Int,
        @ColorInt val textSecondary: Int
)
