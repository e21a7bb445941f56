package it.tallarel.android.fenix2.tweet.entities

import com.bumptech.glide.load.model.stream.StreamModelLoader

/**
 * Glide model loader that fetches each String model through a new InstagramDataFetcher, ignoring
 * width and height.
 */
class InstagramLoader : StreamModelLoader<String> {
	override fun getResourceFetcher(model: String?, width: Int, height: Int): InstagramDataFetcher = InstagramDataFetcher(model)

}
