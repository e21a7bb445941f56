/*
 * Lists the users who retweeted a tweet. When attached with a tweetId, it runs the retweeters
 * request on the io scheduler and delivers the users to showUsers on the main thread.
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

class RetweetersView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
                   : BaseUsersView(context, attrs) {

    var tweetId: Long? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The local copy makes the null check hold for the lambda; the id must be set before
        // attach.
        val id = tweetId
        if(id != null) {
            Observable.defer { Observable.just(FenixApp.api.twitterClient().getRetweeters(id)) }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ showUsers(it) },
                            { Timber.e(it, "Cannot retrieve retweeters") })
        }
    }

}
