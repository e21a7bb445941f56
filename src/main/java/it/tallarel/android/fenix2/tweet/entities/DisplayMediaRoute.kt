/*
 * Opens a display media entity: with a tweet, photos go to the image screen and videos or GIFs to
 * the video screen, both for the whole tweet, while other types open nothing; without a tweet only
 * the single entity is shown.
 */
package it.tallarel.android.fenix2.tweet.entities

import android.content.Context

import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.images.ImageActivity
import it.tallarel.android.fenix2.images.SingleImageActivity
import it.tallarel.android.fenix2.tweet.entities.display.DisplayMediaEntity
import it.tallarel.android.fenix2.videos.VideoActivity

internal class DisplayMediaRoute(private val entity: DisplayMediaEntity, private val tweet: Tweet?): DisplayEntityRoute() {

	override fun run(context: Context) {
		tweet?.let {
			when (entity.type) {
				"photo" -> ImageActivity.start(context, it)
				"video", "animated_gif" -> VideoActivity.start(context, it)
			}
		} ?: SingleImageActivity.start(context, entity)
	}
}
