/*
 * Starts VideoActivity for a tweet's video media entity, forwarding the optional start position
 * unchanged, including when it is null.
 */
package it.tallarel.android.fenix2.tweet.entities

import android.content.Context
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import it.tallarel.android.fenix2.videos.VideoActivity

class VideoRoute(
    private val entity: MediaEntity.Video,
    private val tweet: Tweet,
    private val startPosition: Long?
) : MediaEntityRoute() {
    override fun run(context: Context) = VideoActivity.start(context, entity, startPosition)
}
