/*
 * Turns the media in twitter4j direct messages and statuses into MediaEntity values, converts
 * those values to and from JSON, and shares an entity's image. Extraction maps each native media
 * entity by its type string and runs each URL entity's expanded URL through the parsers.
 * writeMediaEntity and readMediaEntity use the same "type" tags and field names, so a string from
 * writeMediaEntities can be given to readMediaEntities. share loads the entity's url with Glide,
 * writes it as a JPEG into the external cache and opens a share chooser through FileProvider.
 */
package it.tallarel.android.fenix2.tweet.entities.media

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.target.Target
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber
import twitter4j.DirectMessage
import twitter4j.Status
import twitter4j.URLEntity

@Deprecated("Use json")
private const val ENTITY_SEPARATOR = "\n"
@Deprecated("Use json")
private const val TOKEN_SEPARATOR = "\t"
/**
 * parseEntity keeps the first non-null result in this array's order, so when both parsers accept a
 * URI, YoutubeParser's entity wins.
 */
private val parsers = arrayOf(YoutubeParser(), FlickrParser())

/**
 * Takes the first size whose resize value equals 100 and divides its width by its height, so a
 * 1200x600 size gives 2.0. With no such size the result is 0.0. Because the division is on
 * Doubles, a height of 0 gives Infinity or NaN rather than throwing.
 */
private val twitter4j.MediaEntity.aspectRatio: Double
    get() = sizes.entries.firstOrNull { it.value.resize == 100 }
            ?.let { it.value.width.toDouble() / it.value.height }
            ?: 0.0

/**
 * A photo uses mediaURLHttps as both url and thumbUrl. A GIF reuses Video.Variant for its
 * variants. A media type other than the three handled here maps to null and is filtered out.
 */
fun extractMediaEntities(message: DirectMessage): List<MediaEntity> {
    val mediaList = message.mediaEntities.map { entity ->
        when (entity.type) {
            "photo" -> MediaEntity.Image(
                url = entity.mediaURLHttps,
                thumbUrl = entity.mediaURLHttps,
                aspectRatio = entity.aspectRatio
            )
            "video" -> MediaEntity.Video(
                thumbUrl = entity.mediaURLHttps,
                variants = entity.videoVariants.map { MediaEntity.Video.Variant(it.bitrate, it.contentType, it.url) },
                aspectRatioWidth = entity.videoAspectRatioWidth,
                aspectRatioHeight = entity.videoAspectRatioHeight,
                duration = entity.videoDurationMillis
            )
            "animated_gif" -> MediaEntity.Gif(
                thumbUrl = entity.mediaURLHttps,
                variants = entity.videoVariants.map { MediaEntity.Video.Variant(it.bitrate, it.contentType, it.url) },
                aspectRatioWidth = entity.videoAspectRatioWidth,
                aspectRatioHeight = entity.videoAspectRatioHeight,
                duration = entity.videoDurationMillis
            )
            else -> null
        }
    }
    val urlList = message.urlEntities.map { parseEntity(it) }
    // Entities found from URLs come before the native media in the result.
    return urlList.filterNotNull() + mediaList.filterNotNull()
}

/**
 * Works the same way as the DirectMessage overload, here reading from the status.
 */
fun extractMediaEntities(status: Status): List<MediaEntity> {
    val mediaList = status.mediaEntities.map { entity ->
        when (entity.type) {
            "photo" -> MediaEntity.Image(
                url = entity.mediaURLHttps,
                thumbUrl = entity.mediaURLHttps,
                aspectRatio = entity.aspectRatio
            )
            "video" -> MediaEntity.Video(
                thumbUrl = entity.mediaURLHttps,
                variants = entity.videoVariants.map { MediaEntity.Video.Variant(it.bitrate, it.contentType, it.url) },
                aspectRatioWidth = entity.videoAspectRatioWidth,
                aspectRatioHeight = entity.videoAspectRatioHeight,
                duration = entity.videoDurationMillis
            )
            "animated_gif" -> MediaEntity.Gif(
                thumbUrl = entity.mediaURLHttps,
                variants = entity.videoVariants.map { MediaEntity.Video.Variant(it.bitrate, it.contentType, it.url) },
                aspectRatioWidth = entity.videoAspectRatioWidth,
                aspectRatioHeight = entity.videoAspectRatioHeight,
                duration = entity.videoDurationMillis
            )
            else -> null
        }
    }
    val urlList = status.urlEntities.map { parseEntity(it) }
    return urlList.filterNotNull() + mediaList.filterNotNull()
}

/**
 * Because map is eager, every parser runs even after one has matched. The result is null when no
 * parser accepts the URI.
 */
private fun parseEntity(urlEntity: URLEntity): MediaEntity? {
    val uri = Uri.parse(urlEntity.expandedURL)
    return parsers.map { it.parse(uri) }.filterNotNull().firstOrNull()
}

/**
 * Null, empty or whitespace-only input and a malformed array all give an empty list. An element
 * that cannot be read is dropped.
 */
fun readMediaEntities(value:String?): List<MediaEntity> {
    // Returning early here means blank input never reaches JSONArray, whose constructor would
    // throw on it.
    if (value == null || value.isBlank()) return emptyList()

    return try {
        // An element that is not a JSON object makes getJSONObject throw, and the catch below then
        // returns an empty list for the whole array. Objects that readMediaEntity rejects become
        // null, and mapNotNull drops them.
        val json = JSONArray(value)
        (0 until json.length()).mapNotNull { i -> json.getJSONObject(i).let(::readMediaEntity) }
    } catch(e:JSONException) { emptyList() }
}

/**
 * Malformed JSON is logged and gives null, the same as null input.
 */
fun readMediaEntity(value: String?): MediaEntity? {
    if (value == null) return null

    return try {
        readMediaEntity(JSONObject(value))
    } catch(e: JSONException) {
        Timber.e(e, "Cannot read entity $value")
        null
    }
}

/**
 * thumbUrl and url are required for every type, and a missing one throws, is logged and gives
 * null. type is read with optString, so a missing type gives an empty string and falls to else,
 * returning null without a log.
 */
fun readMediaEntity(obj: JSONObject): MediaEntity? {
    try {
        val thumbUrl = obj.getString("thumbUrl")
        val url = obj.getString("url")

        when (obj.optString("type")) {
            "image" -> {
                // A missing aspectRatio defaults to 0.0, the same fallback the extraction property
                // uses.
                val aspectRatio = obj.optDouble("aspectRatio", 0.0)
                return MediaEntity.Image(thumbUrl, url, aspectRatio)
            }
            "youtube" -> {
                val videoId = obj.getString("videoId")
                return MediaEntity.Youtube(videoId, thumbUrl, url)
            }
            "video" -> {
                // variants and each variant's bitrate, url and contentType are required, so one
                // incomplete variant makes the whole entity unreadable.
                val variants = obj.getJSONArray("variants").let { variants ->
                    (0 until variants.length()).map { i ->
                        val variant = variants.getJSONObject(i)
                        val bitrate = variant.getInt("bitrate")
                        val variantUrl = variant.getString("url")
                        val contentType = variant.getString("contentType")
                        MediaEntity.Video.Variant(bitrate, contentType, variantUrl)
                    }
                }

                // Missing ratio fields and duration read as 0 instead of failing.
                val ratioWidth = obj.optInt("aspectRatioWidth")
                val ratioHeight = obj.optInt("aspectRatioHeight")
                val duration = obj.optLong("duration")

                return MediaEntity.Video(thumbUrl, variants, ratioWidth, ratioHeight, duration)
            }
            "gif" -> {
                // Same layout as the "video" branch; GIF variants are stored as Video.Variant.
                val variants = obj.getJSONArray("variants").let { variants ->
                    (0 until variants.length()).map { i ->
                        val variant = variants.getJSONObject(i)
                        val bitrate = variant.getInt("bitrate")
                        val variantUrl = variant.getString("url")
                        val contentType = variant.getString("contentType")
                        MediaEntity.Video.Variant(bitrate, contentType, variantUrl)
                    }
                }

                val ratioWidth = obj.optInt("aspectRatioWidth")
                val ratioHeight = obj.optInt("aspectRatioHeight")
                val duration = obj.optLong("duration")

                return MediaEntity.Gif(thumbUrl, variants, ratioWidth, ratioHeight, duration)
            }
            "vine" -> return MediaEntity.Vine(thumbUrl, url)
            "instagram" -> return MediaEntity.Instagram(thumbUrl, url)
            "flickr" -> return MediaEntity.Flickr(thumbUrl, url)
            else -> return null
        }
    } catch(e:JSONException) {
        Timber.e(e, "Cannot read entity $obj")
        return null
    }
}

fun MediaEntity.share(activity: Activity) {
    // Glide loads at original size and calls onResourceReady later. Nothing is returned to the
    // caller, and a failed load never reaches the share code.
    Glide.with(activity).load(this.url).asBitmap().into(object:SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
        override fun onResourceReady(bitmap: Bitmap?, glideAnimation: GlideAnimation<in Bitmap>?) {
            // A null bitmap or a missing external cache directory ends the share silently.
            bitmap ?: return

            val dir = ContextCompat.getExternalCacheDirs(activity).firstOrNull() ?: return
            val cacheDir = File(dir, "share_cache").apply { mkdirs() }
            // Every share writes to this one file name, so each share overwrites the previous
            // image.
            val cacheFile = File(cacheDir, "image.jpg")

            FileOutputStream(cacheFile).use {
                // Quality 100 is the top of Bitmap.compress's 0–100 range. The file is fully
                // written before its URI is created and handed to the chooser.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
                // getUriForFile throws IllegalArgumentException when the authority or the file's
                // location is not configured for a FileProvider.
                val uri = FileProvider.getUriForFile(activity, "it.tallarel.android.fenix2.fileprovider", cacheFile)

                ShareCompat.IntentBuilder
                    .from(activity)
                    .setType("image/*")
                    .setStream(uri)
                    .let {
                        // The chooser starts inside the use block, and the stream closes only
                        // after startActivity returns. The receiving app reads the file through
                        // the content URI afterwards.
                        activity.startActivity(it.createChooserIntent())
                    }
            }
        }
    })
}

/**
 * Produces a JSON array string of the form readMediaEntities reads.
 */
fun writeMediaEntities(entities: List<MediaEntity>): String {
    val array = JSONArray(entities.filterNotNull().map { entity ->
        writeMediaEntity(entity)
    })

    return array.toString()
}

/**
 * thumbUrl and url are written for every type. An entity that matches none of the branches gets no
 * "type" key, and readMediaEntity returns null for such an object.
 */
fun writeMediaEntity(entity: MediaEntity): JSONObject {
    val obj = JSONObject()
    obj.put("thumbUrl", entity.thumbUrl)
    obj.put("url", entity.url)

    when (entity) {
        is MediaEntity.Image -> {
            obj.put("type", "image")
            obj.put("aspectRatio", entity.aspectRatio)
        }
        is MediaEntity.Youtube -> {
            obj.put("type", "youtube")
            obj.put("videoId", entity.videoId)
        }
        is MediaEntity.Gif -> {
            obj.put("type", "gif")
            // Key names match what the "gif" branch of readMediaEntity reads.
            obj.put("aspectRatioWidth", entity.aspectRatioWidth)
            obj.put("aspectRatioHeight", entity.aspectRatioHeight)
            obj.put("duration", entity.duration)

            val variants = JSONArray()
            entity.variants.forEach {
                val variant = JSONObject()
                variant.put("bitrate", it.bitrate)
                variant.put("contentType", it.contentType)
                variant.put("url", it.url)
                variants.put(variant)
            }
            obj.put("variants", variants)
        }
        is MediaEntity.Video -> {
            // Writes the same keys that the "video" branch of readMediaEntity expects, including
            // variants with bitrate, contentType and url.
            obj.put("aspectRatioWidth", entity.aspectRatioWidth)
            obj.put("aspectRatioHeight", entity.aspectRatioHeight)
            obj.put("duration", entity.duration)

            obj.put("type", "video")
            val variants = JSONArray()
            entity.variants.forEach {
                val variant = JSONObject()
                variant.put("bitrate", it.bitrate)
                variant.put("contentType", it.contentType)
                variant.put("url", it.url)
                variants.put(variant)
            }
            obj.put("variants", variants)
        }
        is MediaEntity.Vine -> {
            obj.put("type", "vine")
        }
        is MediaEntity.Instagram -> {
            obj.put("type", "instagram")
        }
        is MediaEntity.Flickr -> {
            obj.put("type", "flickr")
        }
    }

    return obj
}
