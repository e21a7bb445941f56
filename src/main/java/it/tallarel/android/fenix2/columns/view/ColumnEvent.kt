/*
 * Lists the closed set of actions a column row can report to ColumnPresenter.onColumnEvent. That
 * method matches each subclass in a when expression with no else branch, so any new subclass must
 * also get a branch there.
 */
package it.tallarel.android.fenix2.columns.view

import android.view.View

import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity

sealed class ColumnEvent {
    class TweetClick(val tweet: Tweet) : ColumnEvent()
    class UserClick(val user: User) : ColumnEvent()
    class DisplayEntityClick(val entity: DisplayEntity, val tweet: Tweet) : ColumnEvent()
    /**
     * sourceView and startPosition are passed on to routeEntity together with the entity and
     * tweet; startPosition stays null unless the click supplies one.
     */
    class MediaEntityClick(
            val entity: MediaEntity,
            val tweet: Tweet,
            val sourceView: View?,
            val startPosition: Long? = null
    ) : ColumnEvent()

    class DisplayEntityLongClick(val entity: DisplayEntity, val tweet: Tweet) : ColumnEvent()
    class Reply(val tweet: Tweet) : ColumnEvent()
    class Retweet(val tweet: Tweet) : ColumnEvent()
    class Quote(val tweet: Tweet) : ColumnEvent()
    class Like(val tweet: Tweet) : ColumnEvent()
    class TweetActions(val tweet: Tweet) : ColumnEvent()
    class RetweetChooser(val tweet: Tweet) : ColumnEvent()
    class LikeChooser(val tweet: Tweet) : ColumnEvent()
}
