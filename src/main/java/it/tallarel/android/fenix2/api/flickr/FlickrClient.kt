/*
 * Resolves a Flickr URI to the URL of a photo wider than 1000 pixels using the Flickr REST API. A
 * URI whose host is "set" is treated as a photoset: its info is fetched, and its primary photo id
 * then goes through the same lookup as a single photo. For any other URI the host itself is the
 * photo id. Each request builds its own OkHttpClient and blocks the calling thread, and any
 * failure is logged and turned into null.
 */
package it.tallarel.android.fenix2.api.flickr

import android.net.Uri

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

import timber.log.Timber

private const val API_KEY = "YOUR_FLICKR_API_KEY"

fun getFlickrUrl(flickrUrl: String?): String? {
    if (flickrUrl == null) return null
    val uri = Uri.parse(flickrUrl)
    // For example, a URI with host "set" and path "/987" looks up photoset 987, while a URI with
    // host "12345" looks up photo 12345.
    return when (uri.host) {
        "set" -> getSetPrimaryPhotoUrl(uri)
        else -> getPhotoUrl(uri)
    }
}

private fun getPhotoUrl(uri: Uri) = getPhotoUrl(uri.host)

private fun getPhotoUrl(photoId: String?): String? {
    if (photoId == null) return null
    val url = "https://api.flickr.com/services/rest/?method=flickr.photos.getSizes&api_key=$API_KEY&photo_id=$photoId&format=json&nojsoncallback=1"
    return try {
        val request = Request.Builder().url(url).build()
        OkHttpClient()
                .newCall(request)
                .execute()
                .body()
                ?.string()?.let {
                    JSONObject(it)
                            .getJSONObject("sizes")
                            .getJSONArray("size")
                            .let {array ->
                                (0 until array.length()).map {
                                    array.getJSONObject(it)
                                }
                            }
                            .filter {
                                // Only the first size in the API's order whose width exceeds 1000
                                // is used; a width that is not a whole number makes toInt throw,
                                // and the catch below returns null.
                                it.getString("width").toInt() > 1000
                            }
                            .let {
                                // If no size is wider than 1000, the result is null, not a smaller
                                // image.
                                if (it.isNotEmpty()) {
                                    it.first().getString("source")
                                } else null
                            }
                }
    } catch (e: Exception) {
        // Network errors and missing JSON keys such as "sizes" or "size" all land here.
        Timber.e(e, "Cannot fetch FLICKR thumb")
        null
    }
}

private fun getSetPrimaryPhotoUrl(uri: Uri): String? {
    val url = "https://api.flickr.com/services/rest/?method=flickr.photosets.getInfo&api_key=$API_KEY&photoset_id=${uri.lastPathSegment}&format=json&nojsoncallback=1"
    return try {
        val request = Request.Builder().url(url).build()
        OkHttpClient()
                .newCall(request)
                .execute()
                .body()
                ?.string()?.let {
                    // The opt methods return null instead of throwing, so a missing photoset or a
                    // blank primary id yields null without a log entry.
                    JSONObject(it)
                            .optJSONObject("photoset")
                            ?.optString("primary")
                            ?.takeIf { it.isNotBlank() }
                            ?.let {
                                // This starts a second blocking request, and its errors are caught
                                // and logged inside getPhotoUrl.
                                getPhotoUrl(it)
                            }
                }
    } catch (e: Exception) {
        Timber.e(e, "Cannot fetch FLICKR thumb")
        null
    }
}
