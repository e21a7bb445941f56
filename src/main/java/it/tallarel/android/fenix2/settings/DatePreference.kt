/*
 * Property delegate that keeps a nullable Date in SharedPreferences as epoch milliseconds, keyed
 * by the delegated property's name. Null is written as -1 and read back as null.
 */
package it.tallarel.android.fenix2.settings

import android.content.SharedPreferences

import java.util.Date

import kotlin.reflect.KProperty

internal class DatePreference(private val sharedPreferences: SharedPreferences) {

	// A stored value of -1 means no date
	operator fun getValue(thisRef: Any?, property: KProperty<*>): Date? {
		val time = sharedPreferences.getLong(property.name, -1L)
		return if (time > -1) Date(time) else null
	}

	operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Date?) {
		val time = value?.time ?: -1L
		sharedPreferences.edit().putLong(property.name, time).apply()
	}
}
