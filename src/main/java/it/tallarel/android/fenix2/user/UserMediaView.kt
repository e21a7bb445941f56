/*
 * Shows a user's media as a two-column grid with one cell per media entity of their tweets. On
 * attach it pages the user's timeline through a Pager, keeps only tweets that carry media, turns
 * each into (tweet, entity) pairs and appends them on the main thread. Scroll events ask for the
 * next page near the end of the list. A click stores the adapter's items in MediaItemsHolder and
 * opens ImageActivity, and detach clears every subscription.
 */
package it.tallarel.android.fenix2.user

import android.content.Context
import android.view.LayoutInflater
import androidx.recyclerview.widget.GridLayoutManager
import com.bumptech.glide.Glide
import com.jakewharton.rxbinding.support.v7.widget.scrollEvents
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.images.ImageActivity
import it.tallarel.android.fenix2.images.MediaItemsHolder
import it.tallarel.android.fenix2.peek.PeekEvent
import it.tallarel.android.fenix2.util.Pager
import it.tallarel.android.fenix2.widget.BetterViewAnimator
import it.tallarel.android.fenix2.widget.MediaGridDecorator
import it.tallarel.android.fenix2.widget.Scrollable
import it.tallarel.android.utils.extension.addTo
import kotlinx.android.synthetic.main.view_list.view.*
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription
import timber.log.Timber

class UserMediaView(
        context: Context,
        private val user: User,
        onPeek: (PeekEvent) -> Unit
) : BetterViewAnimator(context), Scrollable {
    private val adapter: UserMediaAdapter = UserMediaAdapter(onPeek)
    private val layoutManager = GridLayoutManager(context, 2)
    /**
     * Holds the paging and scroll subscriptions that each attach adds.
     */
    private var subscriptions: CompositeSubscription = CompositeSubscription()
    private val twitterClient = FenixApp.api.twitterClient()

    init {
        LayoutInflater.from(context).inflate(R.layout.view_list, this, true)
        list.layoutManager = layoutManager
        list.addItemDecoration(MediaGridDecorator(context))
        // Cancels any pending Glide load for an image or video thumbnail when its holder is
        // recycled, so a late result cannot land in a reused cell.
        list.setRecyclerListener { holder ->
            when (holder) {
                is UserImageViewHolder -> Glide.clear(holder.imageView)
                is UserVideoViewHolder -> Glide.clear(holder.thumbView)
            }
        }
        // With no item view cache, scrolled-off views go straight to the recycled pool, so the
        // listener above runs and clears their Glide requests.
        list.setItemViewCacheSize(0)
        list.adapter = adapter
        adapter.setOnItemClick { item, i ->
            MediaItemsHolder.put(user.id, adapter.items())
            ImageActivity.start(context, user, i)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // A new pager is built on every attach. Each later page uses maxId set to the id of the
        // last tweet of the previous page, and an empty previous page ends paging.
        val pager = Pager.create<List<Tweet>> { previousPage ->
            if (previousPage.isEmpty()) {
                return@create Pager.finish()
            } else {
                val id = previousPage.lastOrNull()?.id ?: -1L
                Timber.d("USERMEDIAVIEW Loading page with maxId = $id")
                return@create Observable.just(twitterClient.getUserTweets(user, count = 100, maxId = id))
            }
        }

        // The first page is fetched without maxId. Each page is a tweet list, which flatMap splits
        // into single tweets.
        pager.page {
            twitterClient.getUserTweets(user, count = 100)
        }
                .subscribeOn(Schedulers.io())
                .flatMap { Observable.from(it) }
                .filter { it.mediaEntities != null && it.mediaEntities!!.isNotEmpty() }
                .map {
                    // A tweet with three media entities becomes a list of three pairs, so the grid
                    // gets three cells. Null entities are dropped.
                    it.mediaEntities?.filterNotNull()!!
                            .map { mediaEntity ->
                                Pair(it, mediaEntity)
                            }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Switches the animator to its second child once any media arrives. A timeline
                    // with no media never switches.
                    displayedChild = 1
                    adapter.append(it)
                }, { e ->
                    Timber.e(e, "Cannot retrieve user tweets")
                })
                .addTo(subscriptions)

        // Request the next page when the list gets close to its end
        list.scrollEvents().subscribe({
            if (!pager.isLoadingPage() && pager.hasNext()) {
                val childCount = list.childCount
                // Counts here are media cells, not tweets. For example, with 100 cells and 8
                // children laid out, the next page is requested once the first visible position
                // reaches 82.
                if (adapter.itemCount - childCount <= layoutManager.findFirstVisibleItemPosition() + 10) {
                    pager.next()
                }
            }
        }).addTo(subscriptions)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops paging and scroll subscriptions; the composite stays usable, so a later
        // attach can add new subscriptions to it.
        subscriptions.clear()
    }

    override fun scrollToTop() {
        list.scrollToPosition(0)
    }
}
