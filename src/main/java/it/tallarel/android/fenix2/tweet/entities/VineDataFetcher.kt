/*
 * Glide data fetcher that maps a Vine URL to its thumbnail URL with getVineThumbUrl and downloads
 * that thumbnail synchronously with OkHttp. The response body stays in a field between loadData
 * and cleanup, and cleanup closes it.
 */
package it.tallarel.android.fenix2.tweet.entities

import com.bumptech.glide.Priority
import com.bumptech.glide.load.data.DataFetcher
import it.tallarel.android.fenix2.api.vine.getVineThumbUrl
import java.io.InputStream
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

class VineDataFetcher(private val url: String) : DataFetcher<InputStream> {
    private var body: ResponseBody? = null

    override fun loadData(priority: Priority): InputStream? {
        val dataUrl = getVineThumbUrl(url)
        val request = Request.Builder().url(dataUrl).build()
        body = OkHttpClient().newCall(request).execute().body()
        return body?.byteStream()
    }

    /**
     * Glide keys the result on the original URL, not on the derived thumbnail URL.
     */
    override fun getId() = url

    override fun cancel() {}

    override fun cleanup() {
        body?.close()
    }
}
