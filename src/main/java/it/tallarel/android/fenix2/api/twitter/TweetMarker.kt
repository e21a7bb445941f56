/*
 * Reads and uploads per-column last-read tweet positions over HTTP, keyed by the account's screen
 * name. Each column maps to a collection name. getLastRead fetches and parses one collection's
 * marker. setLastRead posts one JSON object covering every column whose read position moved,
 * authorized with OAuth echo headers made by the signer taken from the Twitter client at
 * construction.
 */
package it.tallarel.android.fenix2.api.twitter

import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column

import java.io.IOException
import java.net.URLEncoder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONObject

import timber.log.Timber

import twitter4j.auth.OAuthAuthorization

class TweetMarker(private val account: Account, twitterClient: TwitterClient) {

    companion object {
        private val API_KEY = "YOUR_TWEETMARKER_API_KEY"
    }

    /**
     * The safe cast yields null for any other signer type, and setLastRead then sends the OAuth
     * header with no parameters.
     */
    private val oauthSignature = twitterClient.getOAuthSignature() as? OAuthAuthorization

    private val client = OkHttpClient()

    data class Marker(val id: Long, val updated: Date)

    /**
     * A null result makes getLastRead return null and setLastRead skip the column; a search column
     * uses its query text as the collection name, and list id 42 gives "lists.42".
     */
    private fun getCollectionId(column: Column) = when (column.type) {
        Column.Type.TIMELINE -> "timeline"
        Column.Type.MENTIONS -> "mentions"
        Column.Type.LIKES -> "favorites"
        Column.Type.LIST -> "lists.${column.listId}"
        Column.Type.SEARCH -> column.query
        else -> null
    }

    /**
     * Returns null unless the id parses to a non-negative Long and updated_at parses; a
     * non-numeric id such as "abc" becomes null through toLongOrNull.
     */
    private fun parseMarker(obj: JSONObject): Marker? {
        val id = obj.optString("id").toLongOrNull()
        // A fresh formatter per call, since SimpleDateFormat is not thread-safe.
        val date = SimpleDateFormat("EEE MMM d HH:mm:ss Z yyyy", Locale.US)
        val updated = try {
            date.parse(obj.optString("updated_at"))
        } catch (ne: ParseException) {
            Timber.e(ne, "Cannot parse updated marker date")
            null
        }
        return if (id != null && id >= 0 && updated != null)
            Marker(id, updated)
        else
            null
    }

    /**
     * Blocking call; any HTTP failure, exception or absent collection key gives null instead of
     * throwing.
     */
    fun getLastRead(column: Column): Marker? {
        val collectionId = getCollectionId(column) ?: return null
        // search collections are raw user queries and must be encoded to stay a single query parameter
        val encodedCollection = URLEncoder.encode(collectionId, "UTF-8")
        val url = "https://api.tweetmarker.net/v2/lastread?collection=$encodedCollection&username=${account.screenName}" +
                "&api_key=$API_KEY"
        try {
            val request = Request.Builder().url(url).build()
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val json = JSONObject(response.body()?.string())
                // The body is keyed by the raw collection name, not the encoded one.
                return if (json.has(collectionId)) {
                    parseMarker(json.getJSONObject(collectionId))
                } else {
                    null
                }
            } else {
                return null
            }
        } catch (e: Exception) {
            Timber.e(e, "Cannot get last read $column")
            return null
        }
    }

    /**
     * True only after a 2xx response; false when no column qualifies, the server refuses or I/O
     * fails.
     */
    fun setLastRead(columns: List<Column>): Boolean {
        Timber.d("Upload last read for $account")
        val json = columns.filter {
            val read = it.lastReadId
            val marked = it.lastMarkedId
            // Marked 100 and read 120 is sent; marked 120 and read 120 is not; an unknown id on
            // either side always sends.
            read == null || marked == null || marked < read
        }.mapNotNull { getCollectionId(it)?.let { c -> " ${JSONObject.quote(c)}: { \"id\": ${it.lastReadId} } " } }.let {
            if (it.isEmpty()) {
                return false
            } else {
                it.joinToString(" ,", "{ ", " }")
            }
        }
        Timber.d("MARKER = $json")
        val url = "https://api.tweetmarker.net/v2/lastread?username=${account.screenName}&api_key=$API_KEY"
        val verifyCredentials = "https://api.twitter.com/1.1/account/verify_credentials.json"
        // The signature covers a GET to verify_credentials, not this POST, so the marker service
        // can check the identity with Twitter.
        val oauthHeaders = oauthSignature?.generateOAuthSignatureHttpParams("GET", verifyCredentials) ?: emptyList()
        val oauthEncodedParams = OAuthAuthorization.encodeParameters(oauthHeaders, ",",
                true)
        val authHeader = "OAuth realm=\"http://api.twitter.com/\",$oauthEncodedParams"
        val request = Request.Builder()
                .url(url)
                .addHeader("X-Auth-Service-Provider", verifyCredentials)
                .addHeader("X-Verify-Credentials-Authorization", authHeader)
                .post(RequestBody.create(MediaType.parse("application/json"), json))
                .build()
        // Only IOException is caught, so other exceptions reach the caller.
        try {
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                Timber.d("Marker uploaded")
                return true
            } else {
                Timber.w("There was an error while uploading marker ${response.message()}")
                return false
            }
        } catch (e: IOException) {
            Timber.e(e, "There was an error while uploading marker")
            return false
        }
    }
}
