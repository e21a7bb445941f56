/*
 * Property delegate that saves a ComponentName as two strings, e.g. property launcher gives keys
 * launcher_package and launcher_class.
 */
package it.tallarel.android.fenix2.settings

import android.content.ComponentName
import android.content.SharedPreferences
import kotlin.reflect.KProperty

class ComponentNamePreference(private val sharedPreferences: SharedPreferences,
                              private val defaultValue: ComponentName? = null) {

    operator fun getValue(thisRef: Any?, property: KProperty<*>): ComponentName? =
        sharedPreferences.getString("${property.name}_package", null).let {
            val className = sharedPreferences.getString("${property.name}_class", null)
            // If either part is missing or blank the result is null, even when the other part is
            // stored.
            if (it.isNullOrBlank() || className.isNullOrBlank()) {
                null
            } else {
                ComponentName(it, className)
            }
        }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: ComponentName?) {
        // Null removes both keys in one edit, so neither half is left behind.
        if (value == null) {
            sharedPreferences
                .edit()
                .remove("${property.name}_package")
                .remove("${property.name}_class")
                .apply()
        } else {
            // Both parts are written in one edit, so apply() commits them together.
            sharedPreferences
                .edit()
                .putString("${property.name}_package", value.packageName)
                .putString("${property.name}_class", value.className)
                .apply()

        }
    }
}
