/*
 * Holds a tweet while it is being composed: the text, the reply target, the quoted tweet,
 * attachments, users excluded from the reply, and optional coordinates. It implements Parcelable
 * through code generated by PaperParcel, so it can travel in Bundles and Intents.
 */
package it.tallarel.android.fenix2.compose

import android.os.Parcelable
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import paperparcel.PaperParcel
import paperparcel.PaperParcelable

@PaperParcel
class StatusUpdate(
        var text: String = "",
        var inReplyToStatus: Tweet? = null,
        var quotedTweet: Tweet? = null,
        val attachments: MutableList<Attachment> = mutableListOf(),
        val excludeRecipients: MutableList<User> = mutableListOf(),
        var longitude: Double? = null,
        var latitude: Double? = null
) : PaperParcelable{

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<StatusUpdate> = PaperParcelStatusUpdate.CREATOR
    }
}
