/*
 * Property delegate that keeps an Int in SharedPreferences under the delegated property's name;
 * reads fall back to defaultValue when the key is absent.
 */
package it.tallarel.android.fenix2.settings

import android.content.SharedPreferences
import kotlin.reflect.KProperty

class IntPreference(
        private val sharedPreferences: SharedPreferences,
        private val defaultValue: Int = -1) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): Int =
            sharedPreferences.getInt(property.name, defaultValue)

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Int) {
        sharedPreferences.edit().putInt(property.name, value).apply()
    }
}
