/*
 * Property delegate that keeps a Long in SharedPreferences, keyed by the delegated property's
 * name, with defaultValue returned when unset.
 */
package it.tallarel.android.fenix2.settings

import android.content.SharedPreferences
import kotlin.reflect.KProperty

class LongPreference(
        private val sharedPreferences: SharedPreferences,
        private val defaultValue: Long = -1L) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): Long =
            sharedPreferences.getLong(property.name, defaultValue)

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Long) {
        // apply() writes to disk asynchronously, while a later read still sees the new value.
        sharedPreferences.edit().putLong(property.name, value).apply()
    }
}
