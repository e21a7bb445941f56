/*
 * Searches for a tapped hashtag prefixed with "#"; inside a SearchActivity it reruns the search in
 * place instead of starting another.
 */
package it.tallarel.android.fenix2.tweet.entities

import android.content.Context

import it.tallarel.android.fenix2.search.SearchActivity
import it.tallarel.android.fenix2.tweet.entities.display.HashtagEntity

internal class HashtagRoute(private val hashtagEntity: HashtagEntity): DisplayEntityRoute() {

	override fun run(context: Context) {
		val query = "#${hashtagEntity.text}"
		if (context is SearchActivity) {
			context.search(query)
		} else {
			SearchActivity.start(context, query)
		}
	}
}
