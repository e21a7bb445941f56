/*
 * Formats a Date as the context's locale date format, a space, then its time format, with both
 * formatters fetched once at construction.
 */
package it.tallarel.android.fenix2.util

import android.content.Context
import android.text.format.DateFormat
import java.util.Date

class AbsoluteDateFormatter(context: Context) : DateFormatter {

    private val dateFormatter = DateFormat.getDateFormat(context)
    private val timeFormatter = DateFormat.getTimeFormat(context)

    override fun format(date: Date): String {
        return "${dateFormatter.format(date)} ${timeFormatter.format(date)}"
    }
}
