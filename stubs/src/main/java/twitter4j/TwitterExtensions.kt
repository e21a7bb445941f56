// Replacements for twitter4j members the served 4.0.7 jar lacks, declared in package twitter4j so
// that callers see them with an import: the calls go through ExtraCalls (twitter4j's own HTTP
// client and parsers), the rest is computed here.
@file:JvmName("TwitterExtensions")

package twitter4j

import java.lang.ref.WeakReference

import twitter4j.conf.ChunkedUploadConfiguration

/** GET statuses/user_timeline.json?user_id=…&exclude_replies=… */
fun Twitter.getUserTimeline(userId: Long, paging: Paging, excludeReplies: Boolean): ResponseList<Status> =
    ExtraCalls.userTimeline(this, userId, paging, excludeReplies)

/** GET statuses/liking_users.json?id=… : the users who liked the status, newest first. */
fun Twitter.getLikers(statusId: Long): ResponseList<User> = ExtraCalls.likers(this, statusId)

/** POST media/metadata/create.json (alt text); returns the HTTP status. */
fun Twitter.createMediaMetadata(mediaId: Long, altText: String): Int =
    ExtraCalls.createMediaMetadata(this, mediaId, altText)

/** Chunked media/upload.json: INIT, APPEND, FINALIZE, then STATUS until processed. */
fun Twitter.uploadMediaChunked(configuration: ChunkedUploadConfiguration): UploadedMedia =
    ExtraCalls.uploadMediaChunked(this, configuration)

/** statuses/update.json, also sending exclude_reply_user_ids when there are any. */
fun Twitter.updateStatus(update: StatusUpdate, excludeReplyUserIds: LongArray?): Status =
    ExtraCalls.updateStatus(this, update, excludeReplyUserIds)

/** A status is a reply when it names the status it answers. */
val Status.isReply: Boolean
  get() = inReplyToStatusId > 0

/** A TwitterException that carries an HTTP status code, called like a constructor. */
fun TwitterException(message: String, statusCode: Int): TwitterException =
    TwitterException(message, null as Exception?, statusCode)

/** Readable form of StatusUpdate.setMediaIds (4.0.7 has no getter). */
var StatusUpdate.mediaIds: LongArray?
  get() = StatusUpdate::class.java.getDeclaredField("mediaIds").let {
    it.isAccessible = true
    it.get(this) as LongArray?
  }
  set(value) = ExtraCalls.setMediaIds(this, value)

private val excludedReplyUsers = mutableListOf<Pair<WeakReference<StatusUpdate>, LongArray>>()

/**
 * The users left out of the automatic reply mentions. StatusUpdate has no room for them, so they
 * are kept beside it (by identity, weakly) and sent by updateStatus(update, excludeReplyUserIds).
 */
var StatusUpdate.excludeReplyUserIds: LongArray?
  get() = synchronized(excludedReplyUsers) {
    excludedReplyUsers.firstOrNull { it.first.get() === this }?.second
  }
  set(value) = synchronized(excludedReplyUsers) {
    excludedReplyUsers.removeAll { it.first.get().let { update -> update == null || update === this } }
    if (value != null) excludedReplyUsers.add(WeakReference(this) to value)
  }
