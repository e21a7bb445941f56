/*
 * Base class for spans of tweet text, each placed by a start and an end index, which sort by
 * position and travel in a Parcel. writeDisplayEntity and readDisplayEntity turn an entity into
 * one string and back, so CREATOR can rebuild the concrete subclass.
 */
package it.tallarel.android.fenix2.tweet.entities.display

import android.os.Parcel
import android.os.Parcelable

abstract class DisplayEntity(
    val startIndex: Int,
    val endIndex: Int
) : Comparable<DisplayEntity>, Parcelable {

    open fun getDisplayText(forceShow: Boolean = false): String? = null

    /**
     * Orders by startIndex only: spans starting at 10 and 3 give 7, so the span at 3 sorts first.
     */
    override fun compareTo(other: DisplayEntity): Int = startIndex - other.startIndex

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel?, flags: Int) {
        out?.writeString(writeDisplayEntity(this).toString())
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DisplayEntity> = object : Parcelable.Creator<DisplayEntity> {
            override fun newArray(size: Int) = arrayOfNulls<DisplayEntity>(size)

            override fun createFromParcel(source: Parcel): DisplayEntity? {
                return readDisplayEntity(source.readString()!!)
            }
        }
    }
}
