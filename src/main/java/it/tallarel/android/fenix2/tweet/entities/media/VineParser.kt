package it.tallarel.android.fenix2.tweet.entities.media

import android.net.Uri

class VineParser : MediaParser() {
    override fun parse(url: Uri): MediaEntity? {
        val host = url.host
        val pathSegments = url.pathSegments
        return if (host == "vine.co" && pathSegments != null && pathSegments.isNotEmpty() && pathSegments[0] == "v") {
            // The last path segment, not the second, becomes the id, so extra trailing segments
            // change it.
            val link = "vine://${url.lastPathSegment}"
            MediaEntity.Vine(link, link)
        } else null
    }
}
