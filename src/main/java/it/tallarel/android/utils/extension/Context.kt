/*
 * Context helpers for dp-to-pixel conversion, reading a themed color attribute, checking the
 * active network and showing toasts.
 */
package it.tallarel.android.utils.extension

import android.content.Context
import android.content.res.TypedArray
import android.net.ConnectivityManager
import android.util.TypedValue
import android.widget.Toast
import androidx.annotation.AttrRes
import androidx.annotation.StringRes

/**
 * Scales by the display density and returns a Float; for example, 16 dp at density 2.0 gives 32f.
 */
fun Context.dpToPixel(dp: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), this.resources.displayMetrics)
fun Context.getStyledColor(@AttrRes attr: Int): Int {
    val typedValue = TypedValue()
    val array: TypedArray? = obtainStyledAttributes(typedValue.data, intArrayOf(attr))
    // Reads index 0, the only attribute requested, and falls back to 0 when the color is not set.
    val value: Int? = array?.getColor(0, 0)
    // The TypedArray is recycled before returning, so the value has to be read first.
    array?.recycle()
    // Returns 0 (fully transparent) if no array was obtained.
    return value ?: 0
}
fun Context.isNetworkAvailable(): Boolean {
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // A null active network means there is no connection, which both checks treat as false.
    val activeNetwork = cm.activeNetworkInfo
    return activeNetwork != null && activeNetwork.isConnectedOrConnecting
}
fun Context.isOnWifi(): Boolean {
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetwork = cm.activeNetworkInfo
    // All three conditions are needed: a network exists, its type is Wi-Fi, and it is connected or
    // connecting.
    return activeNetwork != null && activeNetwork.type == ConnectivityManager.TYPE_WIFI && activeNetwork.isConnectedOrConnecting
}
fun Context.longToast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}
fun Context.shortToast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
fun Context.shortToast(@StringRes message: Int) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
