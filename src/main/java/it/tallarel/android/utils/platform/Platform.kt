/*
 * Runs a block only on API 24 (Android N) or newer.
 */
package it.tallarel.android.utils.platform

import android.os.Build

/**
 * Because the function is inline, the block adds no lambda object, and a return inside it returns
 * from the caller.
 */
inline fun minApi24(block: () -> Unit) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        block()
    }
}
