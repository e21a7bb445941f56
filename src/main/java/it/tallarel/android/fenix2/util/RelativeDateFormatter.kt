/*
 * Renders a date as localized text relative to now through DateUtils, with zero minimum resolution
 * and flags.
 */
package it.tallarel.android.fenix2.util

import android.text.format.DateUtils
import java.util.Date

class RelativeDateFormatter: DateFormatter {
    override fun format(date: Date): String {
        return DateUtils.getRelativeTimeSpanString(date.time, Date().time, 0, 0)
                .toString()
    }
}
