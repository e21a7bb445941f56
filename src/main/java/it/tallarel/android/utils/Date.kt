/*
 * Date extensions built on Calendar in the default time zone: a time-of-day window test and
 * helpers that shift a date by seconds, minutes, hours or days.
 */
package it.tallarel.android.utils

import java.util.Calendar
import java.util.Date

/**
 * Compares minutes since midnight only and ignores the date, and a normal window includes both
 * ends. When end is before start, the window crosses midnight: start 22:00 (1320) and end 06:00
 * (360) give true for 23:00 (1380) and false for 12:00 (720). Both ends are excluded in that case.
 */
fun Date.between(start: Date, end: Date): Boolean {
    val calStart = Calendar.getInstance()
    calStart.time = start
    val hStart = calStart.get(Calendar.HOUR_OF_DAY) * 60 + calStart.get(Calendar.MINUTE)

    val calEnd = Calendar.getInstance()
    calEnd.time = end
    val hEnd = calEnd.get(Calendar.HOUR_OF_DAY) * 60 + calEnd.get(Calendar.MINUTE)

    val calNow = Calendar.getInstance()
    calNow.time = this
    val hNow = calNow.get(Calendar.HOUR_OF_DAY) * 60 + calNow.get(Calendar.MINUTE)

    // inverted case
    return if (hEnd < hStart) {
        !(hEnd <= hNow && hStart >= hNow)
    } else !(hStart > hNow || hEnd < hNow)
}

fun Date.minusSeconds(seconds: Int): Date {
    val c = Calendar.getInstance()
    c.time = this
    // Calendar.add carries into larger fields, so values cross minute, day or month boundaries,
    // and negative amounts move backwards.
    c.add(Calendar.SECOND, -seconds)
    return c.time
}

fun now(): Date = Date()

fun Date.plusDays(days: Int): Date {
    val c = Calendar.getInstance()
    c.time = this
    c.add(Calendar.DAY_OF_MONTH, days)
    return c.time
}

fun Date.plusHours(hours: Int): Date {
    val c = Calendar.getInstance()
    c.time = this
    c.add(Calendar.HOUR_OF_DAY, hours)
    return c.time
}

fun Date.plusMinutes(minutes: Int): Date {
    val c = Calendar.getInstance()
    c.time = this
    c.add(Calendar.MINUTE, minutes)
    return c.time
}

fun Date.plusSeconds(seconds: Int): Date {
    val c = Calendar.getInstance()
    c.time = this
    c.add(Calendar.SECOND, seconds)
    return c.time
}
