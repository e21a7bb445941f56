/*
 * Glide fetcher that streams a direct message image from its URL through the given client. With a
 * null URL it returns null, and cleanup and cancel do nothing.
 */
package it.tallarel.android.fenix2.messages

import com.bumptech.glide.Priority
import com.bumptech.glide.load.data.DataFetcher

import it.tallarel.android.fenix2.api.twitter.TwitterClient

import java.io.InputStream

class DmDataFetcher(private val url: String?, private val client: TwitterClient) : DataFetcher<InputStream> {
    override fun cleanup() {

    }

    /**
     * The URL also serves as the fetcher's id.
     */
    override fun getId(): String? = url

    override fun cancel() {

    }

    override fun loadData(priority: Priority): InputStream? = url?.let { client.getDMImageAsStream(it) }
}
