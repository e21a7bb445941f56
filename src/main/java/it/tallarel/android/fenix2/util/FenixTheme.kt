/*
 * Holds a theme's identifying numbers together with the four style resources applied per kind of
 * activity.
 */
package it.tallarel.android.fenix2.util

import androidx.annotation.StyleRes

data class FenixTheme(
    val type: Int,
    val index: Int,
    val accentIndex: Int,
    @StyleRes val main: Int,
    @StyleRes val swipable: Int,
    @StyleRes val translucent: Int,
    @StyleRes val profile: Int
)
