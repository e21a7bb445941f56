/*
 * Peek requests: one for a user, or an image or video media entity together with its optional
 * tweet.
 */
package it.tallarel.android.fenix2.peek

import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity

sealed class PeekEvent {

    class UserPeek(val user: User) : PeekEvent()

    class ImagePeek(val entity: MediaEntity, val tweet: Tweet?) : PeekEvent()

    class VideoPeek(val entity: MediaEntity, val tweet: Tweet?) : PeekEvent()

}
