/*
 * Property delegate that stores a Long per account in SharedPreferences, keyed by property name
 * plus account id; a missing key reads as defaultValue, which is -1 unless given.
 */
package it.tallarel.android.fenix2.settings

import android.content.SharedPreferences
import kotlin.reflect.KProperty

class AccountLongPreference(private val sharedPreferences: SharedPreferences,
                            private val defaultValue: Long = -1) : AccountPreference {

    operator fun getValue(thisRef: AccountSettings, property: KProperty<*>): Long =
        sharedPreferences.getLong(key(thisRef, property), defaultValue)

    operator fun setValue(thisRef: AccountSettings, property: KProperty<*>, value: Long) {
        // Writes are queued with apply(), so they are not yet on disk on return.
        sharedPreferences
            .edit()
            .putLong(key(thisRef, property), value)
            .apply()
    }
}
