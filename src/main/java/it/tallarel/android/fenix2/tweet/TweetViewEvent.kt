/*
 * Lists what a tweet view can report: user taps on parts of the tweet and tweet actions. Taps
 * without data are singleton objects, while the entity taps carry the tapped entity.
 */
package it.tallarel.android.fenix2.tweet

import android.view.View
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity

sealed class TweetViewEvent {
    //user actions
    object TweetClick : TweetViewEvent()
    object UserClick : TweetViewEvent()
    object QuotedTweetClick : TweetViewEvent()
    object QuotedUserClick : TweetViewEvent()
    object RetweeterClick : TweetViewEvent()
    class DisplayEntityClick(val entity: DisplayEntity) : TweetViewEvent()
    /**
     * The source view and start position are optional and default to null when the tap does not
     * supply them.
     */
    class MediaEntityClick(val entity: MediaEntity, val sourceView: View? = null, val startPosition : Long? = null) : TweetViewEvent()
    class QuotedMediaEntityClick(val entity : MediaEntity, val sourceView: View? = null) : TweetViewEvent()
    class DisplayEntityLongClick(val entity: DisplayEntity) : TweetViewEvent()

    //actions
    object Reply : TweetViewEvent()
    object Retweet : TweetViewEvent()
    object Quote : TweetViewEvent()
    object Like : TweetViewEvent()
    object Actions : TweetViewEvent()
    /**
     * The two chooser events are separate from the plain Retweet and Like events.
     */
    object RetweetChooser : TweetViewEvent()
    object LikeChooser : TweetViewEvent()
    object SourceClick : TweetViewEvent()
}
