/*
 * Parcels a Date as its single long millisecond value, and reading turns that long back into a
 * Date.
 */
package it.tallarel.android.fenix2.util

import android.os.Parcel
import java.util.Date
import paperparcel.TypeAdapter

object DateAdapter : TypeAdapter<Date> {

    override fun readFromParcel(source: Parcel) =
            Date(source.readLong())

    override fun writeToParcel(value: Date, dest: Parcel, flags: Int) {
        dest.writeLong(value.time)
    }
}
