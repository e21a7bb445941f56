/*
 * Property delegate that stores a nullable Date per account in SharedPreferences as epoch
 * milliseconds, keyed by property name and account id.
 */
package it.tallarel.android.fenix2.settings

import android.content.SharedPreferences
import java.util.Date
import kotlin.reflect.KProperty

class AccountDatePreference(private val sharedPreferences: SharedPreferences) : AccountPreference {

    /**
     * -1 means no date: a missing key or any value below 0 reads as null, while 0 reads as the
     * epoch.
     */
    operator fun getValue(thisRef: AccountSettings, property: KProperty<*>): Date? =
        sharedPreferences.getLong(key(thisRef, property), -1).let { savedValue ->
            if (savedValue > -1) Date(savedValue)
            else null
        }

    operator fun setValue(thisRef: AccountSettings, property: KProperty<*>, value: Date?) {
        sharedPreferences
            .edit()
            .putLong(key(thisRef, property), value?.time ?: -1)
            .apply()
    }
}
