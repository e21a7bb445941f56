/*
 * Property delegate that stores a nullable String per account in SharedPreferences, keyed by
 * property name and account id.
 */
package it.tallarel.android.fenix2.settings

import android.content.SharedPreferences
import kotlin.reflect.KProperty

class AccountStringPreference(
    private val sharedPreferences: SharedPreferences,
    private val defaultValue: String? = null) : AccountPreference {

    operator fun getValue(thisRef: AccountSettings, property: KProperty<*>): String? =
        sharedPreferences.getString(key(thisRef, property), defaultValue)

    /**
     * With SharedPreferences, putString with null removes the key, so a later read returns
     * defaultValue.
     */
    operator fun setValue(thisRef: AccountSettings, property: KProperty<*>, value: String?) {
        sharedPreferences
            .edit()
            .putString(key(thisRef, property), value)
            .apply()
    }
}
