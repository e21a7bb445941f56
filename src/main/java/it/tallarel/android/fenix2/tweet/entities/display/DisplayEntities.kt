/*
 * Builds lists of display entities (URLs, hashtags, user mentions, media) from twitter4j direct
 * messages, entity-bearing objects and statuses, and turns those lists into a JSON array string
 * and back. For statuses, offsets are recomputed by running the twitter-text Extractor over the
 * status text. Each Extractor match is consumed once, and the API's own offsets are kept when no
 * match remains. Reading accepts the JSON written by writeDisplayEntities and falls back to an
 * older newline- and tab-separated format when the string is not a JSON array.
 */
package it.tallarel.android.fenix2.tweet.entities.display

import com.twitter.twittertext.Extractor
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber
import twitter4j.DirectMessage
import twitter4j.EntitySupport
import twitter4j.Status

/**
 * Used only on the read path; writeDisplayEntities never produces this format, so the separators
 * matter only for strings stored earlier.
 */
@Deprecated("Use json")
private val entitySeparator = "\n" // Inner separator between entities
@Deprecated("Use json")
private val tokenSeparator = "\t" // Inner separator between entity tokens

/**
 * Copies the API's start and end offsets unchanged. Only the media array is filtered for null
 * elements; URL, hashtag and mention arrays are mapped as they come.
 */
fun extractDisplayEntities(messageEvent: DirectMessage): List<DisplayEntity> {
    val urls = messageEvent.urlEntities
        .map { UrlEntity(it.url, it.displayURL, it.expandedURL, it.start, it.end) }
    val hashtags = messageEvent.hashtagEntities
        .map { HashtagEntity(it.text, it.start, it.end) }
    val users = messageEvent.userMentionEntities
        .map { UserMentionEntity(it.id, it.name, it.screenName, it.start, it.end) }
    val medias = when {
        messageEvent.mediaEntities.isNotEmpty() -> messageEvent.mediaEntities
            .filterNotNull()
            .map { DisplayMediaEntity(it.type, it.mediaURLHttps, it.displayURL, it.start, it.end) }
        else -> emptyList()
    }
    // The four lists are concatenated and then sorted by DisplayEntity's natural ordering, so the
    // concatenation order does not decide the result.
    return (urls + hashtags + users + medias).sorted()
}

/**
 * Same conversion as the DirectMessage overload, for any EntitySupport, again keeping the API
 * offsets as given.
 */
fun extractDisplayEntities(entitySupport: EntitySupport): List<DisplayEntity> {
    val urls = entitySupport.urlEntities
        .map { UrlEntity(it.url, it.displayURL, it.expandedURL, it.start, it.end) }
    val hashtags = entitySupport.hashtagEntities
        .map { HashtagEntity(it.text, it.start, it.end) }
    val users = entitySupport.userMentionEntities
        .map { UserMentionEntity(it.id, it.name, it.screenName, it.start, it.end) }
    val medias = when {
        entitySupport.mediaEntities.isNotEmpty() -> entitySupport.mediaEntities
            .filterNotNull()
            .map { DisplayMediaEntity(it.type, it.mediaURLHttps, it.displayURL, it.start, it.end) }
        else -> emptyList()
    }
    return (urls + hashtags + users + medias).sorted()
}

fun extractDisplayEntities(status: Status): List<DisplayEntity> {
    // This mutable list is shared by all four passes below and shrinks as matches are removed. The
    // passes run in order: URLs, hashtags, mentions, then media.
    val entities = Extractor().extractEntitiesWithIndices(status.text)

    val urls = status.urlEntities
        .map { urlEntity ->
            val extractorEntity = entities.firstOrNull {
                // A URL entity is matched by type plus exact equality between the Extractor value
                // and the API url field.
                it.type == Extractor.Entity.Type.URL && it.value == urlEntity.url
            }
            extractorEntity?.let {
                // Removing the match makes repeated values map to successive occurrences. For
                // example, with two identical hashtags at offsets 0 and 20, the first API entity
                // takes the match at 0 and the second the one at 20.
                entities.remove(it)
                UrlEntity(
                    url = urlEntity.url,
                    displayUrl = urlEntity.displayURL,
                    resolvedUrl = urlEntity.expandedURL,
                    startIndex = it.start,
                    endIndex = it.end
                )
            } ?: run {
                // No unconsumed Extractor match, so the offsets reported by the API are used
                // instead.
                UrlEntity(
                    url = urlEntity.url,
                    displayUrl = urlEntity.displayURL,
                    resolvedUrl = urlEntity.expandedURL,
                    startIndex = urlEntity.start,
                    endIndex = urlEntity.end
                )
            }
        }

    val hashtags = status.hashtagEntities
        .map { hashtagEntity ->
            val extractorEntity = entities.firstOrNull {
                // Compares the Extractor hashtag value with the API hashtag text; on a mismatch
                // the API offsets below are kept.
                it.type == Extractor.Entity.Type.HASHTAG && it.value == hashtagEntity.text
            }
            extractorEntity?.let {
                entities.remove(it)
                HashtagEntity(hashtagEntity.text, it.start, it.end)
            } ?: run {
                HashtagEntity(hashtagEntity.text, hashtagEntity.start, hashtagEntity.end)
            }
        }

    val users = status.userMentionEntities
        .map { userMentionEntity ->
            val extractorEntity = entities.firstOrNull {
                // Mentions are matched on the screen name, not on the display name.
                it.type == Extractor.Entity.Type.MENTION && it.value == userMentionEntity.screenName
            }
            extractorEntity?.let {
                entities.remove(it)
                UserMentionEntity(
                    userId = userMentionEntity.id,
                    username = userMentionEntity.name,
                    userScreenName = userMentionEntity.screenName,
                    startIndex = it.start,
                    endIndex = it.end
                )
            } ?: run {
                UserMentionEntity(
                    userId = userMentionEntity.id,
                    username = userMentionEntity.name,
                    userScreenName = userMentionEntity.screenName,
                    startIndex = userMentionEntity.start,
                    endIndex = userMentionEntity.end
                )
            }
        }

    // The guard gives an empty list for an empty media array; null elements are dropped before
    // mapping.
    val medias = when {
        status.mediaEntities.isNotEmpty() -> status.mediaEntities.filterNotNull()
            .map { mediaEntity ->
                val extractorEntity = entities.firstOrNull {
                    // Media links are looked up among URL-type matches, so a URL already consumed
                    // by the URL pass above is no longer available here.
                    it.type == Extractor.Entity.Type.URL && it.value == mediaEntity.url
                }

                extractorEntity?.let {
                    entities.remove(it)
                    DisplayMediaEntity(
                        type = mediaEntity.type,
                        url = mediaEntity.mediaURLHttps,
                        displayUrl = mediaEntity.displayURL,
                        startIndex = it.start,
                        endIndex = it.end
                    )
                } ?: run {
                    DisplayMediaEntity(
                        type = mediaEntity.type,
                        url = mediaEntity.mediaURLHttps,
                        displayUrl = mediaEntity.displayURL,
                        startIndex = mediaEntity.start,
                        endIndex = mediaEntity.end
                    )
                }
            }
        else -> emptyList()
    }

    // Each kind of entity uses Extractor offsets where it found a match and API offsets otherwise,
    // and the mixed list is then sorted.
    return (urls + hashtags + users + medias).sorted()
}

fun readDisplayEntities(value: String?): List<DisplayEntity> {
    // Null or blank input yields an empty list.
    if (value.isNullOrBlank()) return emptyList()
    try {
        // A string that is not a JSON array throws JSONException here, which sends the whole value
        // to the legacy parser.
        val jsonEntities = JSONArray(value)
        // Objects with an unknown type, or with missing or invalid fields, become null and are
        // dropped. An element that is not an object throws and sends the entire string to the
        // legacy path.
        return (0 until jsonEntities.length()).mapNotNull {
            readDisplayEntity(jsonEntities.getJSONObject(it))
        }
    } catch (e: JSONException) {
        // Entries the legacy parsing cannot read are dropped, and a non-numeric index throws
        // NumberFormatException out of this function, since only JSONException is caught here.
        return value.split(entitySeparator)
            .mapNotNull { readDisplayEntityLegacy(it) }
    }
}

/**
 * Returns null for null input. Text that is not a JSON object is logged at error level and also
 * gives null.
 */
fun readDisplayEntity(value: String?): DisplayEntity? {
    try {
        if (value == null) return null
        val jsonEntity = JSONObject(value)
        return readDisplayEntity(jsonEntity)
    } catch (e: JSONException) {
        Timber.e(e, "Cannot read entity $value")
        return null
    }
}

fun readDisplayEntity(obj: JSONObject): DisplayEntity? {
    try {
        // Both indices are required for every type; a missing one throws JSONException and the
        // entity is discarded.
        val jsonStartIndex = obj.getInt("startIndex")
        val jsonEndIndex = obj.getInt("endIndex")
        // A missing type reads as an empty string and, like any unrecognised tag, falls to the
        // else branch and returns null without logging.
        return when (obj.optString("type")) {
            "url" -> UrlEntity(
                startIndex = jsonStartIndex,
                endIndex = jsonEndIndex,
                url = obj.getString("url"),
                displayUrl = obj.getString("displayUrl"),
                resolvedUrl = obj.getString("resolvedUrl")
            )
            "user" -> UserMentionEntity(
                startIndex = jsonStartIndex,
                endIndex = jsonEndIndex,
                userId = obj.getLong("userId"),
                username = obj.getString("username"),
                userScreenName = obj.getString("userScreenName")
            )
            "media" -> DisplayMediaEntity(
                type = obj.getString("mediaType"),
                url = obj.getString("url"),
                displayUrl = obj.getString("displayUrl"),
                startIndex = jsonStartIndex,
                endIndex = jsonEndIndex
            )
            "hashtag" -> HashtagEntity(
                startIndex = jsonStartIndex,
                endIndex = jsonEndIndex,
                text = obj.getString("text")
            )
            else -> null
        }
    } catch (e: JSONException) {
        // Missing type-specific fields end up here, logged as a warning rather than an error.
        Timber.w(e, "Cannot read entity $obj")
        return null
    }
}

// Parses the tab-separated format used before entities were stored as JSON
private fun readDisplayEntityLegacy(value: String): DisplayEntity? {
    val parts = value.split(tokenSeparator)

    // The first token selects the layout. For example, "hashtag\tkotlin\t10\t17" gives text kotlin
    // with indices 10 to 17.
    return when (parts[0]) {
        "media" -> {
            // A three-token media entry carries only its indices, so the type and both URLs are
            // set to empty strings.
            if (parts.size == 3) {
                DisplayMediaEntity(
                    type = "",
                    url = "",
                    displayUrl = "",
                    startIndex = Integer.parseInt(parts[1]),
                    endIndex = Integer.parseInt(parts[2])
                )
            } else {
                // The full media layout is: tag, media type, url, display url, start, end.
                DisplayMediaEntity(
                    type = parts[1],
                    url = parts[2],
                    displayUrl = parts[3],
                    startIndex = Integer.parseInt(parts[4]),
                    endIndex = Integer.parseInt(parts[5])
                )
            }
        }
        "hashtag" -> {
            HashtagEntity(
                text = parts[1],
                startIndex = Integer.parseInt(parts[2]),
                endIndex = Integer.parseInt(parts[3])
            )
        }
        "url" -> {
            // URL layout: tag, url, display url, resolved url, start, end.
            UrlEntity(
                url = parts[1],
                displayUrl = parts[2],
                resolvedUrl = parts[3],
                startIndex = Integer.parseInt(parts[4]),
                endIndex = Integer.parseInt(parts[5])
            )

        }
        "user" -> {
            // Only this branch catches failures. A bad id, bad index or too few tokens drops this
            // one mention instead of propagating.
            try {
                UserMentionEntity(
                    userId = java.lang.Long.parseLong(parts[1]),
                    username = parts[2],
                    userScreenName = parts[3],
                    startIndex = Integer.parseInt(parts[4]),
                    endIndex = Integer.parseInt(parts[5])
                )
            } catch (e: Exception) {
                null
            }
        }
        else -> null
    }
}

fun writeDisplayEntities(entities: List<DisplayEntity>): String {
    // Produces the array text that readDisplayEntities parses first, so written lists never take
    // the legacy path.
    return JSONArray(entities.map { writeDisplayEntity(it) }).toString()
}

/**
 * Property names here must match those read by readDisplayEntity; renaming one on either side
 * stops stored entities from loading.
 */
fun writeDisplayEntity(e: DisplayEntity): JSONObject {
    val jsonEntity = JSONObject()
    if (e is UrlEntity) {
        jsonEntity.put("type", "url")
        jsonEntity.put("url", e.url)
        jsonEntity.put("displayUrl", e.displayUrl)
        jsonEntity.put("resolvedUrl", e.resolvedUrl)
    } else if (e is UserMentionEntity) {
        jsonEntity.put("type", "user")
        jsonEntity.put("userId", e.userId)
        jsonEntity.put("username", e.username)
        jsonEntity.put("userScreenName", e.userScreenName)
    } else if (e is HashtagEntity) {
        jsonEntity.put("type", "hashtag")
        jsonEntity.put("text", e.text)
    } else if (e is DisplayMediaEntity) {
        jsonEntity.put("type", "media")
        jsonEntity.put("mediaType", e.type)
        jsonEntity.put("url", e.url)
        jsonEntity.put("displayUrl", e.displayUrl)
    } else {
        // readDisplayEntity maps an "invalid" type to null, so entities of any other subclass are
        // lost on a write and read cycle.
        jsonEntity.put("type", "invalid")
    }
    // Indices are written for every entity, including the "invalid" ones.
    jsonEntity.put("startIndex", e.startIndex)
    jsonEntity.put("endIndex", e.endIndex)

    return jsonEntity
}
