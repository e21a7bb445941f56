/*
 * Property delegate that keeps one Boolean per account in SharedPreferences, under the key
 * AccountPreference.key builds from property name and account id; a missing key reads as
 * defaultValue, writes go through apply().
 */
package it.tallarel.android.fenix2.settings

import android.content.SharedPreferences
import kotlin.reflect.KProperty

class AccountBooleanPreference(private val sharedPreferences: SharedPreferences,
                               private val defaultValue: Boolean = false) : AccountPreference {

    operator fun getValue(thisRef: AccountSettings, property: KProperty<*>): Boolean =
        sharedPreferences.getBoolean(key(thisRef, property), defaultValue)

    operator fun setValue(thisRef: AccountSettings, property: KProperty<*>, value: Boolean) {
        sharedPreferences
            .edit()
            .putBoolean(key(thisRef, property), value)
            .apply()
    }
}
