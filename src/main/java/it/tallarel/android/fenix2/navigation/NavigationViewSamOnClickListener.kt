package it.tallarel.android.fenix2.navigation

import android.view.View

/**
 * Adapts a Kotlin function to View.OnClickListener
 */
internal class NavigationViewSamOnClickListener(private val function: (View) -> Unit) : View.OnClickListener {
    /**
     * Each click hands the clicked view to the wrapped function.
     */
    override fun onClick(view: View) = function(view)
}
