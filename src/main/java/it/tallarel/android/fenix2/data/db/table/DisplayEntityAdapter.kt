/*
 * Moshi adapter that serializes display entities through writeDisplayEntity and parses them back
 * through readDisplayEntity.
 */
package it.tallarel.android.fenix2.data.db.table

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.tweet.entities.display.readDisplayEntity
import it.tallarel.android.fenix2.tweet.entities.display.writeDisplayEntity

internal class DisplayEntityAdapter {

    @FromJson
    fun fromJson(entity: String): DisplayEntity {
        // The !! turns a null parse result into a NullPointerException, which fails the whole
        // Moshi read.
        return readDisplayEntity(entity)!!
    }

    @ToJson
    fun toJson(entity: DisplayEntity): String {
        return writeDisplayEntity(entity).toString()
    }
}
