package it.tallarel.android.fenix2.tweet.entities.media

import android.net.Uri

class FlickrParser : MediaParser() {
    override fun parse(url: Uri): MediaEntity? {
        val host = url.host
        val pathSegments = url.pathSegments
        return if (host == "www.flickr.com" && pathSegments != null && pathSegments.size >= 3 && pathSegments[0] == "photos") {
            when (pathSegments[2]) {
                "sets", "albums" -> if (pathSegments.size >= 4) {
                    val link = "flickr://set/${pathSegments[3]}"
                    MediaEntity.Flickr(link, link)
                } else null
                else -> {
                    val link = "flickr://${pathSegments[2]}"
                    MediaEntity.Flickr(link, link)
                }
            }
        } else null
    }
}
