/*
 * Common contract for parsers: return an entity for a recognised URL, else null.
 */
package it.tallarel.android.fenix2.tweet.entities.media

import android.net.Uri

abstract class MediaParser {
    abstract fun parse(url: Uri): MediaEntity?
}
