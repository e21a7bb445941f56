/*
 * Moshi adapter that converts a MediaEntity to and from its string form using readMediaEntity and
 * writeMediaEntity.
 */
package it.tallarel.android.fenix2.data.db.table

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import it.tallarel.android.fenix2.tweet.entities.media.readMediaEntity
import it.tallarel.android.fenix2.tweet.entities.media.writeMediaEntity

class MediaEntityAdapter {
    @FromJson
    fun fromJson(entity: String) = readMediaEntity(entity)

    /**
     * The writer's result is turned into a String with toString.
     */
    @ToJson
    fun toJson(entity: MediaEntity) = writeMediaEntity(entity).toString()
}
