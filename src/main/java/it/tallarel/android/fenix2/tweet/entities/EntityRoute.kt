/*
 * Picks the route for a tapped entity, returning null when nothing should open. One overload
 * covers URLs, mentions, hashtags and display media; the other maps each media kind: images,
 * Instagram and Flickr to the image screen, YouTube to its own route, videos and GIFs to the video
 * route with an optional start position, and Vine to null.
 */
package it.tallarel.android.fenix2.tweet.entities

import android.view.View

import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.tweet.entities.display.DisplayMediaEntity
import it.tallarel.android.fenix2.tweet.entities.display.HashtagEntity
import it.tallarel.android.fenix2.tweet.entities.display.UrlEntity
import it.tallarel.android.fenix2.tweet.entities.display.UserMentionEntity
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity

fun routeEntity(entity: DisplayEntity, sourceTweet: Tweet? = null): DisplayEntityRoute? {
	return when(entity) {
		is UrlEntity -> UrlRoute(entity)
		is UserMentionEntity -> UserRoute(entity)
		is HashtagEntity -> HashtagRoute(entity)
		is DisplayMediaEntity -> DisplayMediaRoute(entity, sourceTweet)
		else -> null
	}
}

/**
 * With no else branch, this when must list every MediaEntity subtype, so a new subtype needs a
 * branch here.
 */
fun routeEntity(entity: MediaEntity, sourceTweet: Tweet, sourceView: View? = null, startPosition: Long? = null): MediaEntityRoute? = when (entity) {
	is MediaEntity.Image, is MediaEntity.Instagram, is MediaEntity.Flickr -> ImageRoute(entity, sourceTweet, sourceView)
	is MediaEntity.Youtube -> YoutubeRoute(entity)
	is MediaEntity.Vine -> null
	is MediaEntity.Video -> VideoRoute(entity, sourceTweet, startPosition)
	is MediaEntity.Gif -> VideoRoute(entity, sourceTweet, startPosition)
}
