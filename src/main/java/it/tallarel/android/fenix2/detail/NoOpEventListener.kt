package it.tallarel.android.fenix2.detail

import it.tallarel.android.fenix2.tweet.TweetViewEvent

// Default listener that ignores tweet events
internal object NoOpEventListener : (TweetViewEvent) -> Unit {
    /**
     * Does nothing, so events can be raised before a real listener is set.
     */
    override fun invoke(event: TweetViewEvent) {
    }

}
