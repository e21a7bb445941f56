/*
 * Both times are built from the current calendar day in the default time zone, cut to the whole
 * hour, so the end (07:00) falls earlier on that day than the start (22:00).
 */
package it.tallarel.android.fenix2.settings

import java.util.Calendar
import java.util.Date

/**
 * Suggested night-mode times: today at 22:00 and at 07:00.
 */
object DateUtils {

    fun nightModeSuggestedStart(): Date = todayAt(22)

    fun nightModeSuggestedEnd(): Date = todayAt(7)

    private fun todayAt(hour: Int): Date = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.time
}
