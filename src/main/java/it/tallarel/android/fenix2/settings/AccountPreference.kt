/*
 * Shared key scheme: property name, hyphen, account id, e.g. "sync-7".
 */
package it.tallarel.android.fenix2.settings

import kotlin.reflect.KProperty

interface AccountPreference {
    fun key(thisRef: AccountSettings, property: KProperty<*>) = "${property.name}-${thisRef.account.id}"
}
