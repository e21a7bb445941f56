/*
 * ColumnScrollState is a Parcelable value that holds a scroll position as an item id plus a pixel
 * offset, so it can be saved and restored with other view state.
 */
package it.tallarel.android.fenix2.columns.view

import android.os.Parcelable

import paperparcel.PaperParcel
import paperparcel.PaperParcelable

@PaperParcel
data class ColumnScrollState(val scrollItemId: Long,
                             val scrollOffset: Int) : PaperParcelable {
    companion object {
        /**
         * Android looks up this static CREATOR field to rebuild instances from a Parcel.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ColumnScrollState> = PaperParcelColumnScrollState.CREATOR
    }
}
