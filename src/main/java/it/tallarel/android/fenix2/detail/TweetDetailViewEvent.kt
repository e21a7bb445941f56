/*
 * User actions a tweet detail view reports to its listener; each is a data-free singleton, so
 * handlers match on type alone.
 */
package it.tallarel.android.fenix2.detail

sealed class TweetDetailViewEvent {
    object Reply : TweetDetailViewEvent()
    object Quote : TweetDetailViewEvent()
    object ToggleRetweet : TweetDetailViewEvent()
    object ToggleLike : TweetDetailViewEvent()
    object ShowActions : TweetDetailViewEvent()
    object ShowRetweetChooser : TweetDetailViewEvent()
    object ShowLikeChooser : TweetDetailViewEvent()
}
