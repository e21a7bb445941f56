/*
 * Extracts a YouTube video id from a short youtu.be link or from a /watch?v= link on three youtube
 * hosts, and builds an entity with a thumbnail image URL made from that id.
 */
package it.tallarel.android.fenix2.tweet.entities.media

import android.net.Uri

class YoutubeParser : MediaParser() {

    private fun buildThumbUrl(token: String): String {
        return "http://img.youtube.com/vi/$token/hqdefault.jpg"
    }

    override fun parse(url: Uri): MediaEntity? {
        val idSegment: String? =
                when (url.host) {
                    "youtu.be" -> {
                        url.lastPathSegment
                    }
                    "m.youtube.com", "youtube.com", "www.youtube.com" -> {
                        // Only the exact path /watch is read; a missing v parameter gives null, so
                        // no entity is built.
                        when (url.path) {
                            "/watch" -> { url.getQueryParameter("v") }
                            else -> null
                        }
                    }
                    else -> null
                }

        return if (idSegment != null) {
            val thumbUrl = buildThumbUrl(idSegment)
            MediaEntity.Youtube(idSegment, thumbUrl, url.toString())
        } else null
    }
}
