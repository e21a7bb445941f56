/*
 * Lists the ways a user's name can be shown as drop-down options: full name, username or both,
 * each labelled from a string resource.
 */
package it.tallarel.android.fenix2.settings

import android.content.Context

import it.tallarel.android.fenix2.R

enum class DisplayName(private val labelId: Int): SettingDropDown.Value {
	FULL_NAME(R.string.display_full_name),
	USERNAME(R.string.display_username),
	BOTH(R.string.display_name_both);

	override fun label(context: Context): String {
		return context.getString(labelId)
	}

}
