/*
 * Property delegate that stores a Boolean under the property's own name, with no account suffix,
 * so every object declaring the same property shares one value.
 */
package it.tallarel.android.fenix2.settings

import android.content.SharedPreferences
import kotlin.reflect.KProperty

class BooleanPreference(private val sharedPreferences: SharedPreferences,
                        private val defaultValue: Boolean = false) {

    operator fun getValue(thisRef: Any?, property: KProperty<*>): Boolean =
        sharedPreferences.getBoolean(property.name, defaultValue)

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
        sharedPreferences
            .edit()
            .putBoolean(property.name, value)
            .apply()
    }
}
