/*
 * Glide fetcher for Instagram posts that works in two requests: getInstagramMediaUrl fetches the
 * post's JSON metadata to find the image address, then loadData streams that image. The image
 * response is kept so cleanup can close it once Glide is done with the stream.
 */
package it.tallarel.android.fenix2.tweet.entities

import android.net.Uri

import com.bumptech.glide.Priority
import com.bumptech.glide.load.data.DataFetcher

import java.io.InputStream
import java.net.URL

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

import timber.log.Timber

class InstagramDataFetcher(private val url: String?) : DataFetcher<InputStream> {
	override fun getId(): String? = url

	private var response: Response? = null

	override fun cancel() {

	}

	override fun cleanup() {
		response?.close()
		response = null

	}

	private fun getInstagramMediaUrl(url: String?): URL? {
		if (url == null) return null

		// Any query on the post URL is dropped and replaced by the single `__a=1` parameter before
		// the response is read as JSON.
		val instagramJsonUri = Uri.parse(url).buildUpon().clearQuery().appendQueryParameter("__a", "1")
		val request = Request.Builder().url(instagramJsonUri.toString()).build()
		val client = OkHttpClient()
		Timber.d("Loading instagram media metadata $instagramJsonUri")

		try {
			client.newCall(request).execute().use { response ->
				if (response.isSuccessful) {
					response.networkResponse()?.header("content-encoding")

					val jsonText = response.body()?.string()
					// The image address is read from graphql.shortcode_media.display_url; a
					// missing object, bad JSON, a network error or a non-success status all lead
					// to null.
					jsonText?.let {
						val imageUrl = JSONObject(it).optJSONObject("graphql")
								?.optJSONObject("shortcode_media")?.optString("display_url")
						return imageUrl?.let { URL(it) }
					}
				}
			}
		} catch (e: Exception) {
			Timber.e(e, "Cannot retrieve Instagram image location")
		}

		return null
	}

	override fun loadData(priority: Priority?): InputStream? {
		val instagramMediaUrl = getInstagramMediaUrl(url)
		return if (instagramMediaUrl != null) {
			val request = Request.Builder().url(instagramMediaUrl).build()
			val client = OkHttpClient()

			val response = client.newCall(request).execute()
			this.response = response
			response.body()?.byteStream()
		} else {
			null
		}
	}
}
