/*
 * Glide fetcher that resolves a Flickr page URL to an image address and streams it with OkHttp.
 * The response body is kept so cleanup can close it after Glide reads the stream; an unresolvable
 * URL yields a null stream.
 */
package it.tallarel.android.fenix2.tweet.entities

import com.bumptech.glide.Priority
import com.bumptech.glide.load.data.DataFetcher

import it.tallarel.android.fenix2.api.flickr.getFlickrUrl

import java.io.InputStream

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

class FlickrDataFetcher(private val url: String?) : DataFetcher<InputStream> {
	private var body: ResponseBody? = null
	override fun getId(): String? = url

	override fun cancel() {

	}

	override fun cleanup() {
		body?.close()
		body = null
	}

	override fun loadData(priority: Priority?): InputStream? {
		val flickrUrl = getFlickrUrl(url)
		return if (flickrUrl != null) {
			val request = Request.Builder().url(flickrUrl).build()
			val client = OkHttpClient()

			val response = client.newCall(request).execute()
			body = response.body()
			body?.byteStream()
		} else {
			null
		}
	}
}
