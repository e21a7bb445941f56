/*
 * Represents one direct message sent or received by an account, with its user, text, time and
 * parsed display and media entities. PaperParcel makes it Parcelable.
 */
package it.tallarel.android.fenix2.data.model

import android.os.Parcelable
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import paperparcel.PaperParcel
import paperparcel.PaperParcelable
import java.util.Date

/**
 * PaperParcel generates PaperParcelDirectMessage from this constructor, so every field type must
 * be parcelable by it.
 */
@PaperParcel
data class DirectMessage(
    val id: Long,
    val accountId: Long,
    val text: String,
    val time: Date,
    val type: DirectMessage.Type,
    val user: User,
    val displayEntities: List<DisplayEntity>,
    val mediaEntities: List<MediaEntity>
) : PaperParcelable {

  enum class Type {
    SENT, RECEIVED
  }

  companion object {
    @JvmField val CREATOR: Parcelable.Creator<DirectMessage> = PaperParcelDirectMessage.CREATOR
  }
}
