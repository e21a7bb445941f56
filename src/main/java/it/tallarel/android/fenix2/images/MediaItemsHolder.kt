/*
 * Keeps media lists per user id in a synchronized map, so screens can hand them over without
 * passing them directly. put stores a copy of the list.
 */
package it.tallarel.android.fenix2.images

import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity

import java.util.Collections

object MediaItemsHolder {

    private val items = Collections.synchronizedMap(hashMapOf<Long, MutableList<Pair<Tweet, MediaEntity>>>())

    operator fun get(userId: Long) = items[userId]

    fun put(userId: Long, entities: List<Pair<Tweet, MediaEntity>>) {
        items.put(userId, ArrayList(entities))
    }

    fun remove(userId: Long) {
        items.remove(userId)
    }
}
