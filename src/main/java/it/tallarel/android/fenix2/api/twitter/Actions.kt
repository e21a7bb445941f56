/*
 * Wraps each Twitter action in a deferred Observable, so nothing reaches the network until it is
 * subscribed to. The client call runs on the IO scheduler. Each action then mirrors a successful
 * result into the local stores in doOnNext. With no observeOn, those store writes also run on the
 * IO thread. The toggles compute the new flag and count from the tweet passed in, not from the
 * client's reply, and emit an updated copy of that tweet.
 */
package it.tallarel.android.fenix2.api.twitter

import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.TwitterList
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.data.store.DirectMessages
import it.tallarel.android.fenix2.data.store.Mentions
import it.tallarel.android.fenix2.data.store.SavedSearches
import it.tallarel.android.fenix2.data.store.TweetsStore
import it.tallarel.android.fenix2.data.store.TwitterLists
import rx.Observable
import rx.schedulers.Schedulers
import timber.log.Timber
import twitter4j.TwitterException

fun reportSpam(user: User, client: TwitterClient): Observable<Unit> =
        Observable.defer {
            // The client's return value is ignored and Unit is emitted once the call returns; any
            // exception thrown reaches the subscriber as onError.
            client.reportSpam(user)
            Observable.just(Unit)
        }.subscribeOn(Schedulers.io())


fun deleteMessage(messageId: Long, client: TwitterClient, messages: DirectMessages): Observable<Boolean> =
        Observable.defer {
            // A 404 counts as success, so the local copy is still removed when the item is already
            // gone on the server. Any other TwitterException yields false and leaves the store
            // untouched; other exception types propagate as onError.
            try {
                client.deleteMessage(messageId)
                true
            } catch (e: TwitterException) {
                // Let's treat notFound as success
                Timber.e(e, "Cannot delete message")
                e.statusCode == 404
            }
            .let { Observable.just(it) }
        }.subscribeOn(Schedulers.io())
        .doOnNext { successful -> if (successful) messages.delete(messageId) }
        .map { it }

fun deleteSearch(searchId: Long, client: TwitterClient, savedSearches: SavedSearches): Observable<Boolean> =
        Observable.defer {
            try {
                client.deleteSearch(searchId)
                true
            } catch (e: TwitterException) {
                // Let's treat notFound as success
                Timber.e(e, "Cannot delete search")
                e.statusCode == 404
            }
                   .let { Observable.just(it) }
        }        .subscribeOn(Schedulers.io())
        .doOnNext { if (it) savedSearches.delete(client.account.id, searchId) }
        .map { it }

fun deleteTweet(tweetId: Long, client: TwitterClient, tweetsStore: TweetsStore, mentions: Mentions): Observable<Boolean> =
        Observable.defer {
            try {
                client.deleteTweet(tweetId)
                true
            } catch (e: TwitterException) {
                // Let's treat notFound as success
                Timber.e(e, "Cannot delete tweet")
                e.statusCode == 404
            }
            .let { Observable.just(it) }
        }
        .subscribeOn(Schedulers.io())
        .doOnNext { successful -> if (successful) {
            // Both stores are cleared so the tweet disappears from timelines and from mentions.
            tweetsStore.deleteTweet(tweetId)
            mentions.deleteTweet(tweetId)
        } }
        .map { it }

fun toggleLike(tweet: Tweet, accountId: Long, client: TwitterClient, tweetsStore: TweetsStore, mentions: Mentions): Observable<Tweet> =
        Observable.defer {
            // The reply from like or undoLike is discarded; the later steps work only from the
            // tweet that was passed in.
            if (tweet.isFavoritedByMe) {
                Observable.just(client.undoLike(tweet.id))
            } else {
                Observable.just(client.like(tweet.id))
            }
        }.subscribeOn(Schedulers.io())
        .doOnNext {
            // If the tweet is not yet liked and favoriteCount is 5, then liked is true and 6 is
            // stored. favoriteCount must be non-null or this throws.
            val liked = !tweet.isFavoritedByMe
            var count = tweet.favoriteCount!!
            if (liked) {
                ++count
            } else {
                --count
            }
            tweetsStore.toggleLiked(tweet.id, accountId, liked, count)
            mentions.toggleLiked(tweet.id, accountId, liked)
            if (!liked) {
                // Only an unlike removes the tweet, so it leaves the liked-tweets data.
                tweetsStore.removeUnlikedTweet(tweet)
            }
        }
        .map {
            // This recomputes the same flag and count as doOnNext, again from the original tweet.
            tweet.copy(
                    favoriteCount = if (tweet.isFavoritedByMe) tweet.favoriteCount!! - 1 else tweet.favoriteCount!! + 1,
                    isFavoritedByMe = !tweet.isFavoritedByMe
            )
        }

fun toggleRetweet(tweet: Tweet, accountId: Long, client: TwitterClient, tweetsStore: TweetsStore, mentions: Mentions): Observable<Tweet> =
        Observable.defer {
            if (tweet.isRetweetedByMe) {
                Observable.just(client.undoRetweet(tweet.id))
            } else {
                Observable.just(client.retweet(tweet.id))
            }
        }.subscribeOn(Schedulers.io())
        .doOnNext {
            // Same calculation as for likes, but nothing is removed when a retweet is undone.
            val retweeted = !tweet.isRetweetedByMe
            var count = tweet.retweetCount!!
            if (retweeted) {
                ++count
            } else {
                --count
            }
            tweetsStore.toggleRetweeted(tweet.id, accountId, retweeted, count)
            mentions.toggleRetweeted(tweet.id, accountId, retweeted)
        }
        .map {

            tweet.copy(
                    retweetCount = if (tweet.isRetweetedByMe) tweet.retweetCount!! - 1 else tweet.retweetCount!! + 1,
                    isRetweetedByMe = !tweet.isRetweetedByMe
            )
        }

fun createList(client: TwitterClient, lists: TwitterLists, name: String, description: String, isPublic: Boolean): Observable<TwitterList> =
        Observable.defer {
            // The list returned by the server is emitted and added to the local lists store.
            client.createList(name, description, isPublic).let { Observable.just(it) }

        }        .subscribeOn(Schedulers.io())
        .doOnNext { lists.add(it) }
