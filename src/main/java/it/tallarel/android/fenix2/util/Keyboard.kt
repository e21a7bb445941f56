package it.tallarel.android.fenix2.util

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * Hides the soft keyboard shown for the window the view is in.
 */
fun hideKeyboard(view: View) {
    val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Flag 0 sets no condition, so the keyboard is hidden however it was shown.
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}
