/*
 * Opens a YouTube media entity's url through the app's launchUrl helper.
 */
package it.tallarel.android.fenix2.tweet.entities

import android.content.Context
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import it.tallarel.android.fenix2.util.launchUrl

class YoutubeRoute(
    private val entity: MediaEntity.Youtube
) : MediaEntityRoute() {
    override fun run(context: Context) = context.launchUrl(entity.url)
}
