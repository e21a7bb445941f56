/*
 * A property delegate that stores a string in SharedPreferences, using the delegated property's
 * name as the key.
 */
package it.tallarel.android.fenix2.settings

import android.content.SharedPreferences
import kotlin.reflect.KProperty

internal class StringPreference(private val sharedPreferences: SharedPreferences,
                                private val defaultValue: String) {

    operator fun getValue(thisRef: Any?, property: KProperty<*>): String {
        // If getString returns null, the default is used instead, so reads never yield null.
        return sharedPreferences.getString(property.name, defaultValue) ?: defaultValue
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
        // apply() writes in the background without blocking the caller.
        sharedPreferences.edit().putString(property.name, value).apply()
    }
}
