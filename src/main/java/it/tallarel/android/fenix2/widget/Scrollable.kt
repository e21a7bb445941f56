/*
 * Declares a single scrollToTop operation for views that can be scrolled.
 */
package it.tallarel.android.fenix2.widget

interface Scrollable {
    fun scrollToTop()
}
