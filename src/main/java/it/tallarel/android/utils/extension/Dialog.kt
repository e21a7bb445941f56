/*
 * Fluent helper that stores an int in a DialogFragment's arguments Bundle.
 */
package it.tallarel.android.utils.extension

import android.os.Bundle
import androidx.fragment.app.DialogFragment

fun DialogFragment.putInt(key: String, value: Int): DialogFragment {
    // A missing Bundle is created and assigned first, so later calls add to the same Bundle and do
    // not replace it.
    with(arguments ?: Bundle().also { arguments = it }) {
        putInt(key, value)
    }
    // Returns the same fragment so calls can be chained.
    return this
}
