/*
 * Lists the date display styles offered in a settings drop-down; each entry's label is read from
 * its string resource.
 */
package it.tallarel.android.fenix2.settings

import android.content.Context

import it.tallarel.android.fenix2.R

enum class DateFormat(private val labelId: Int) : SettingDropDown.Value {
	ABSOLUTE(R.string.date_absolute),
	RELATIVE(R.string.date_relative),
	SHORT_RELATIVE(R.string.date_short_relative);

	override fun label(context: Context): CharSequence = context.getString(labelId)
}
