/*
 * Holds a picked media file's path, its kind and an optional, changeable alt text, and becomes
 * Parcelable through the PaperParcel-generated CREATOR.
 */
package it.tallarel.android.fenix2.compose

import android.os.Parcelable

import paperparcel.PaperParcel
import paperparcel.PaperParcelable

@PaperParcel
data class Attachment(val path: String, val type: Type, var altText: String? = null) :
  PaperParcelable {
  enum class Type {
    IMAGE, GIF, VIDEO
  }

  companion object {
    @JvmField val CREATOR: Parcelable.Creator<Attachment> = PaperParcelAttachment.CREATOR
  }
}
