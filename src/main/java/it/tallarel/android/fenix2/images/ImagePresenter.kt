/*
 * Backs the image viewer screen: it builds the list of tweet and media pairs and hands it to the
 * View on start. Like, retweet and share act on the tweet at a given page. It has two sources, a
 * single tweet's image entities or a list that MediaItemsHolder keeps per user id. When built for
 * a user, stop removes that user's entry from the holder. The entry must therefore be put before
 * construction, and a later presenter for the same user finds an empty list.
 */
package it.tallarel.android.fenix2.images

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.Presenter
import it.tallarel.android.fenix2.api.twitter.toggleLike
import it.tallarel.android.fenix2.api.twitter.toggleRetweet
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import it.tallarel.android.utils.extension.addTo

import rx.android.schedulers.AndroidSchedulers

import timber.log.Timber

class ImagePresenter : Presenter {
    private val currentAccount = FenixApp.settings.currentAccount
    private val twitterClient = FenixApp.api.twitterClient(currentAccount)
    private val tweetStore = FenixApp.database.tweetStore
    private val mentions = FenixApp.database.mentions
    private val view: View
    private val entities: MutableList<Pair<Tweet, MediaEntity>>
    private val initialPosition: Int
    private val user: User?

    interface View {
        fun showImages(initialPosition: Int, items: List<Pair<Tweet, MediaEntity>>)
        fun renderLike(isFavoritedByMe: Boolean)
        fun renderRetweet(isRetweetedByMe: Boolean)
        fun shareTweet(tweet: Tweet)
    }

    /**
     * Uses the tweet's filtered image entities, or failing that the lone entity or nothing.
     * initialPosition is -1 when entity is null or not in the list, for example if a tweet has
     * images A and B but entity is C.
     */
    constructor(entity: MediaEntity?, sourceTweet: Tweet, view: View) {
        this.view = view
        val items = sourceTweet.filterImageEntities() ?: if (entity != null) listOf(entity) else emptyList()
        entities = items.map { sourceTweet to it }.toMutableList()
        initialPosition = entities.indexOfFirst { it.second == entity }
        this.user = null
    }

    constructor(user: User, initialPosition: Int, view: View) {
        this.view = view
        // Copies the held list, so toggles update only this presenter's copy and the holder is
        // untouched.
        entities = MediaItemsHolder.get(user.id).orEmpty().toMutableList()
        this.initialPosition = initialPosition
        this.user = user
    }

    fun getInitialPosition() = initialPosition

    /**
     * On success, the pair's tweet is replaced with the toggled one, so later toggles and shares
     * on this page use the new state. The subscription is collected in the presenter's
     * subscriptions.
     */
    fun like(position: Int) {
        toggleLike(entities[position].first, currentAccount.id, twitterClient, tweetStore, mentions)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    entities[position] = entities[position].copy(first = it)
                    view.renderLike(it.isFavoritedByMe)
                }, { error -> Timber.e(error, "Cannot toggle like") })
                .addTo(subscriptions)
    }

    /**
     * Works like like, but replaces the tweet with the retweet-toggled version and renders the
     * retweet state.
     */
    fun retweet(position: Int) {
        toggleRetweet(entities[position].first, currentAccount.id, twitterClient, tweetStore, mentions)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    entities[position] = entities[position].copy(first = it)
                    view.renderRetweet(it.isRetweetedByMe)
                }, { error -> Timber.e(error, "Cannot toggle retweet") })
                .addTo(subscriptions)
    }

    fun shareTweet(currentPosition: Int) {
        // Destructuring takes only the tweet from the pair.
        val (tweet) = entities[currentPosition]
        view.shareTweet(tweet)
    }

    override fun start() {
        super.start()
        view.showImages(initialPosition, entities)
    }

    override fun stop() {
        super.stop()
        // Only presenters built for a user release their holder entry.
        user?.let { MediaItemsHolder.remove(it.id) }
    }
}
