/*
 * Shows a paged list of users related to a given user, fetched through the load function with a
 * client, the user and a cursor. On attach it loads the first page with cursor -1 on the io
 * scheduler and appends each page on the main thread. It asks the Pager for more pages as
 * scrolling nears the end, and detaching drops both subscriptions.
 */
package it.tallarel.android.fenix2.user

import android.content.Context

import com.jakewharton.rxbinding.support.v7.widget.scrollEvents

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.api.twitter.PagedList
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.util.Pager

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

import timber.log.Timber

class UserFriendsView(
        context: Context,
        private val user: User,
        private val load: (TwitterClient, User, Long) -> PagedList<User>
) : BaseUsersView(context, R.layout.view_user_profile_users) {
    private val twitterClient = FenixApp.api.twitterClient()
    /**
     * A fresh composite is needed on each attach, because an unsubscribed CompositeSubscription
     * immediately unsubscribes anything added to it later.
     */
    private var subscriptions = CompositeSubscription()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        val pager = Pager.create<PagedList<User>> {
            // A page with no next cursor ends paging; otherwise the following page is fetched with
            // that page's nextCursor.
            if (!it.hasNext()) {
                Pager.finish()
            } else {
                Timber.d("Loading page with cursor = ${it.nextCursor}")
                Observable.just(load(twitterClient, user, it.nextCursor))
            }
        }

        val subscription = pager.page {
            load(twitterClient, user, -1L)
        }
            .subscribeOn(Schedulers.io())
            .doOnNext { }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                append(it.list)
            }, {
                Timber.e(it, "Cannot retrieve user friends")
            })

        // Request the next page when the list is scrolled close to its end
        val scrollSubscription = list.scrollEvents().subscribe {
            if (!pager.isLoadingPage && pager.hasNext()) {
                val visibleChildren = list.childCount
                // For example, with 50 items, 10 visible children and a first visible position of
                // 34, 40 <= 40, so the next page is requested.
                if (adapter.itemCount - visibleChildren <= layoutManager.findFirstVisibleItemPosition() + 6) {
                    pager.next()
                }
            }
        }

        subscriptions = CompositeSubscription()
        subscriptions.add(subscription)
        subscriptions.add(scrollSubscription)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Both subscriptions end together; a new composite is created on the next attach.
        subscriptions.unsubscribe()
    }
}
