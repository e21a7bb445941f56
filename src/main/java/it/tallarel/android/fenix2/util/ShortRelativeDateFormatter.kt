/*
 * Formats the distance between a date and now as a compact count with a unit suffix. Seconds,
 * minutes and hours come from elapsed milliseconds, and days and weeks come from calendar-day
 * differences in the local zone.
 */
package it.tallarel.android.fenix2.util

import android.text.format.DateUtils
import android.text.format.Time
import java.util.Date
import kotlin.math.abs

class ShortRelativeDateFormatter : DateFormatter {

    /**
     * Each instant becomes a Julian day number using its own GMT offset, so the count is of
     * calendar boundaries crossed, not of 24-hour blocks.
     */
    private fun getDaysCount(time1: Long, time2: Long): Int {
        val t1 = Time()
        with(t1) { set(time1) }
        val day1 = Time.getJulianDay(time1, t1.gmtoff)

        val t2 = Time()
        with(t2) { set(time2) }
        val day2 = Time.getJulianDay(time2, t2.gmtoff)

        return abs(day2 - day1).toInt()
    }

    companion object {
        private const val SECOND_IN_MILLIS = DateUtils.SECOND_IN_MILLIS
        private const val MINUTE_IN_MILLIS = DateUtils.MINUTE_IN_MILLIS
        private const val HOUR_IN_MILLIS = DateUtils.HOUR_IN_MILLIS
        private const val DAY_IN_MILLIS = DateUtils.DAY_IN_MILLIS
        private const val WEEK_IN_MILLIS = DateUtils.WEEK_IN_MILLIS
    }

    override fun format(then: Date): String {
        val now = Date().time
        val thenTime = then.time

        // abs makes future dates read like past ones: 90000 ms gives 1m, and 20 days gives 20/7 =
        // 2w.
        val diff = abs(now - thenTime)
        return when {
            diff < MINUTE_IN_MILLIS -> "${diff / SECOND_IN_MILLIS}s"
            diff < HOUR_IN_MILLIS -> "${diff / MINUTE_IN_MILLIS}m"
            diff < DAY_IN_MILLIS -> "${diff / HOUR_IN_MILLIS}h"
            diff < WEEK_IN_MILLIS -> "${getDaysCount(thenTime, now)}d"
            else -> "${getDaysCount(thenTime, now) / 7}w"
        }
    }
}
