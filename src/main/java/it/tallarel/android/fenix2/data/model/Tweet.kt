/*
 * Immutable, parcelable tweet record whose helpers pick media entities, detect replies and build a
 * status link. Parcelling is handed to the generated PaperParcelTweet through CREATOR, so this
 * class holds no parcel code of its own.
 */
package it.tallarel.android.fenix2.data.model

import android.os.Parcelable

import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity

import java.util.Date

import paperparcel.PaperParcel
import paperparcel.PaperParcelable

@PaperParcel
data class Tweet(
        val id: Long,
        val accountId: Long,
        val user: User,
        val text: String,
        val time: Date,
        val source: String,
        val isFavoritedByMe: Boolean = false,
        val isRetweetedByMe: Boolean = false,
        val inReplyToStatusId: Long? = null,
        val inReplyToScreenName: String? = null,
        val inReplyToUserId: Long? = null,
        val isRetweet: Boolean = false,
        val retweeter: User? = null,
        val retweetTime: Date? = null,
        val originalId: Long? = null,
        val favoriteCount: Int = 0,
        val retweetCount: Int = 0,
        val displayEntities: List<DisplayEntity>? = null,
        val mediaEntities: List<MediaEntity>? = null,
        val quotedTweetId: Long? = null,
        val quoteTweet: Tweet? = null,
        val displayTextStart: Int = -1,
        val displayTextEnd: Int = -1
) : PaperParcelable  {
    /**
     * @return The first media entity that is a gif or video, if that entity is a video
     */
    fun autoplayMedia(): MediaEntity.Video? {
        // Takes the first Gif or Video in list order, so a Gif found first yields null below even
        // when a Video follows it.
        val entity = mediaEntities?.firstOrNull { it is MediaEntity.Gif || it is MediaEntity.Video }
        return entity as? MediaEntity.Video
    }

    fun filterImageEntities(): List<MediaEntity>? {
        // Keeps Image, Instagram and Flickr entities in their order, and a null mediaEntities
        // gives null rather than an empty list.
        return mediaEntities?.filter { entity ->
            entity is MediaEntity.Image || entity is MediaEntity.Instagram || entity is MediaEntity.Flickr
        }?.filterNotNull()
    }

    fun hasAutoplayableVideo(): Boolean {
        // Unlike autoplayMedia, this scans the whole list, so a Video after a Gif still counts,
        // and a null list gives false.
        return mediaEntities?.any { it is MediaEntity.Video } ?: false
    }

    /**
     * Null or any id of -1 or below means not a reply: -1 gives false, while 0 gives true.
     */
    val isReply: Boolean
        get() = if (inReplyToStatusId != null) inReplyToStatusId > -1 else false

    fun permalink(): String {
        // Retweets use originalId in place of id, with both under user.screenName.
        return if (isRetweet) "https://twitter.com/" + user.screenName + "/status/" + originalId else "https://twitter.com/" + user.screenName + "/status/" + id
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Android's Parcelable lookup needs.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Tweet> = PaperParcelTweet.CREATOR
    }
}
