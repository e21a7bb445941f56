/*
 * Glide stream loader that turns a string model into a DmDataFetcher.
 */
package it.tallarel.android.fenix2.messages

import com.bumptech.glide.load.model.stream.StreamModelLoader

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.data.model.Account

// loads direct message images through the account's authenticated client
class DmImageLoader(account: Account) : StreamModelLoader<String> {

    /**
     * Built once for the account, then shared by every fetcher this loader creates.
     */
    private val client: TwitterClient = FenixApp.api.twitterClient(account)

    /**
     * Width and height are ignored, and the model is passed on unchanged as the URL.
     */
    override fun getResourceFetcher(model: String?, width: Int, height: Int): DmDataFetcher =
            DmDataFetcher(model, client)
}
