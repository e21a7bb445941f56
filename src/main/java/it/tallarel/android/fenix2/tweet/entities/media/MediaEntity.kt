/*
 * Models the kinds of media a tweet can carry as a sealed hierarchy that can be put in a Parcel.
 * Each entity has a thumbnail and a link. Writing to a parcel stores the single string produced by
 * writeMediaEntity, and CREATOR rebuilds the entity from that string through readMediaEntity, so
 * the two must stay matched.
 */
package it.tallarel.android.fenix2.tweet.entities.media

import android.os.Parcel
import android.os.Parcelable

sealed class MediaEntity(val thumbUrl: String, val url: String): Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MediaEntity> = object : Parcelable.Creator<MediaEntity> {
            override fun createFromParcel(source: Parcel) = readMediaEntity(source.readString())
            override fun newArray(size: Int): Array<MediaEntity?>? = arrayOfNulls(size)
        }
    }

    class Image(thumbUrl: String, url: String, val aspectRatio: Double) : MediaEntity(thumbUrl, url)
    class Youtube(val videoId: String, thumbUrl: String, url: String) : MediaEntity(thumbUrl, url)
    class Vine(thumbUrl: String, url: String) : MediaEntity(thumbUrl, url)
    class Instagram(thumbUrl: String, url: String) : MediaEntity(thumbUrl, url)
    class Flickr(thumbUrl: String, url: String) : MediaEntity(thumbUrl, url)

    /**
     * A Video passes its thumbnail as the link too, so url equals thumbUrl for videos and GIFs.
     */
    open class Video(thumbUrl: String,
                     val variants: List<Variant>,
                     val aspectRatioWidth: Int,
                     val aspectRatioHeight: Int,
                     val duration: Long) : MediaEntity(thumbUrl, thumbUrl) {

        // Highest-bitrate MP4 variant below 1 Mbps
        open val autoplayVariant = variants.filter { it.contentType == "video/mp4" && it.bitrate < 1_000_000 }.toList().maxByOrNull { it.bitrate }
        data class Variant(val bitrate: Int, val contentType: String, val url: String)
    }

    /**
     * With mp4 variants at 320k, 832k and 2176k bits per second, a Video autoplays the 832k one
     * while a Gif picks 320k; when none is under 1 Mbps, both get null.
     */
    class Gif(thumbUrl: String,
              variants: List<Variant>,
              aspectRatioWidth: Int,
              aspectRatioHeight: Int,
              duration: Long) : Video(thumbUrl, variants, aspectRatioWidth, aspectRatioHeight, duration) {
        // Lowest-bitrate MP4 variant below 1 Mbps
        override val autoplayVariant = variants.filter { it.contentType == "video/mp4" && it.bitrate < 1_000_000 }.toList().minByOrNull { it.bitrate }
    }

    /**
     * Two entities are equal when url and thumbUrl match, whatever their subclass.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is MediaEntity) {
            url == other.url && thumbUrl == other.thumbUrl
        } else false
    }

    override fun describeContents(): Int = 0
    override fun writeToParcel(out: Parcel?, flags: Int) {
        out?.writeString(writeMediaEntity(this).toString())
    }
}
