/*
 * Opens the image screen for a media entity and its tweet, passing the optional tapped view on to
 * ImageActivity.start.
 */
package it.tallarel.android.fenix2.tweet.entities

import android.content.Context
import android.view.View

import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.images.ImageActivity
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity

internal class ImageRoute(private val entity: MediaEntity, private val tweet: Tweet, private val view: View?): MediaEntityRoute() {

	override fun run(context: Context) {
		ImageActivity.start(context, entity, tweet, view)
	}
}
