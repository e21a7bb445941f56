/*
 * Builds a Parcelable Creator from a reading lambda, and reads a nullable Parcelable marked by a
 * leading string.
 */
package it.tallarel.android.fenix2.util

import android.os.Parcel
import android.os.Parcelable

inline fun <reified T : Parcelable> createParcel(crossinline create: (Parcel) -> T): Parcelable.Creator<T> {
    return object : Parcelable.Creator<T> {
        override fun createFromParcel(source: Parcel) = create(source)
        override fun newArray(size: Int): Array<T?> = arrayOfNulls(size)
    }
}

fun <T : Parcelable> Parcel.readParcelable(creator: Parcelable.Creator<T>): T? =
        when {
            // The string is read first as a presence marker, and a null string means no object
            // follows.
            this.readString() != null -> creator.createFromParcel(this)
            else -> null
        }
