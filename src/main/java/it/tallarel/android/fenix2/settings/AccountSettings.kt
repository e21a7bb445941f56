/*
 * Base for per-account settings; the delegates read account.id to build keys.
 */
package it.tallarel.android.fenix2.settings

import android.content.SharedPreferences
import it.tallarel.android.fenix2.data.model.Account

abstract class AccountSettings(sharedPreferences: SharedPreferences, val account: Account)
