/*
 * Shows the members of one Twitter list, fetching them from the network each time the view is
 * attached and dropping the pending request when it is detached.
 */
package it.tallarel.android.fenix2.lists

import android.content.Context
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.data.model.TwitterList
import it.tallarel.android.fenix2.user.BaseUsersView
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class ListMembersView(context: Context, private val twitterList: TwitterList) : BaseUsersView(context) {

    private val twitterClient = FenixApp.api.twitterClient()

    private var subscription: Subscription? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // defer postpones the network call until subscription, so it runs on the io scheduler
        // rather than on the main thread.
        subscription = Observable.defer {
            Observable.just(twitterClient.getListMembers(twitterList.id))
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                showUsers(it)
            }, {
                Timber.e(it, "Cannot retrieve list members")
            })
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Unsubscribing keeps a late result from reaching a view that has left the window.
        subscription?.unsubscribe()
    }
}
