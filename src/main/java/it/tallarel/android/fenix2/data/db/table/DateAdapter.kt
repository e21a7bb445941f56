/*
 * Moshi adapter that stores a Date as its epoch-millisecond Long and rebuilds it from that value.
 */
package it.tallarel.android.fenix2.data.db.table

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

import java.util.Date

internal class DateAdapter {
    @FromJson
    fun fromJson(time: Long): Date = Date(time)

    @ToJson
    fun toJson(date: Date): Long = date.time
}
