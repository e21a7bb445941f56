/*
 * Looks up a Vine post's thumbnail and video URLs by querying the Vine timelines endpoint with the
 * host part of the given URL. Both public helpers call the same private fetch, so each one makes
 * its own blocking request. Any failure is logged and returns null.
 */
package it.tallarel.android.fenix2.api.vine

import android.net.Uri

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

import timber.log.Timber

private fun getVineData(vineUrl: String?): Pair<String, String>? {
    if (vineUrl == null) return null
    val u = Uri.parse(vineUrl)
    val endpoint = "https://api.vineapp.com/timelines/posts/s/${u.host}"
    try {
        val request = Request.Builder()
                .url(endpoint)
                .build()
        val response = OkHttpClient().newCall(request).execute()

        val body = response.body()?.string()

        if (body != null) {
            val obj = JSONObject(body)
            val data = obj.getJSONObject("data")
            // Only the first record is read, so an empty array or a missing field throws and the
            // result is null.
            val records = data.getJSONArray("records").getJSONObject(0)
            val thumbnailUrl = records.getString("thumbnailUrl")
            val videoUrl = records.getString("videoUrl")
            return thumbnailUrl to videoUrl
        }
    } catch (e: Exception) {
        Timber.e(e, "Cannot fetch VINE thumb")
    }
    return null
}

fun getVineThumbUrl(vineUrl: String?): String? {
    return getVineData(vineUrl)?.first
}

fun getVineStreamUrl(vineUrl: String?): String? {
    return getVineData(vineUrl)?.second
}
