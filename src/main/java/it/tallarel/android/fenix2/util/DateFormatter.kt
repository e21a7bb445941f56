/*
 * Turns a Date into display text, with each implementation choosing the format.
 */
package it.tallarel.android.fenix2.util

import java.util.Date

interface DateFormatter {
    fun format(date: Date): String
}
