/*
 * Lists the users who liked a tweet. On attach to a window with a tweetId set, it fetches likers
 * on the io scheduler and shows them on the main thread.
 */
package it.tallarel.android.fenix2.detail

import android.content.Context
import android.util.AttributeSet

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.user.BaseUsersView

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

class LikesView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
                   : BaseUsersView(context, attrs) {

    var tweetId: Long? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The local copy allows the smart cast to Long. tweetId must be set before attach, since
        // changing it later triggers no reload.
        val id = tweetId
        if(id != null) {
            Observable.defer { Observable.just(FenixApp.api.twitterClient().getLikers(id)) }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ showUsers(it) },
                            { showUsers(listOf())
                                // On failure an empty list is shown before the error is logged.
                                Timber.e(it, "Cannot retrieve likers") })
        }
    }

}
