/*
 * Accepts Instagram post URLs, whose first path segment is p, on any of three hosts and keeps the
 * whole URL as both thumbnail and link.
 */
package it.tallarel.android.fenix2.tweet.entities.media

import android.net.Uri

class InstagramParser : MediaParser() {
    override fun parse(url: Uri): MediaEntity? {
        val host = url.host
        val pathSegments = url.pathSegments
        return if ((host == "instagram.com" || host == "www.instagram.com" || host == "i.instagram.com") && pathSegments != null && pathSegments.isNotEmpty() && pathSegments[0] == "p") {
            MediaEntity.Instagram(url.toString(), url.toString())
        } else null
    }
}
