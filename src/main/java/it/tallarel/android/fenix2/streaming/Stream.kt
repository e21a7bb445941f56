/*
 * Gives the account streams a shared base: the account and stores they use, no-op connection
 * lifecycle callbacks, and a block check. Subclasses override the twitter4j user-stream and
 * lifecycle callbacks they need. They call isBlocked before accepting a status.
 */
package it.tallarel.android.fenix2.streaming

import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.store.UsersStore
import it.tallarel.android.fenix2.notifications.Notifications

import timber.log.Timber

import twitter4j.ConnectionLifeCycleListener
import twitter4j.Status
import twitter4j.UserStreamAdapter

abstract class Stream(protected val account: Account,
                      protected val usersStore: UsersStore,
                      protected val notifications: Notifications) : UserStreamAdapter(), ConnectionLifeCycleListener {

    override fun onCleanUp() { /* no-op*/ }

    override fun onConnect() { /* no-op*/ }

    override fun onDisconnect() { /* no-op*/ }

    /**
     * Checks this account's block list against the author, then the retweeted tweet's author, then
     * the quoted tweet's author, and stops at the first match. A quote whose user is null is not
     * checked.
     */
    protected fun isBlocked(status: Status): Boolean {
        with (status) {
            if (usersStore.isBlocked(account.id, user.id)) {
                Timber.d("Discarding mention of a blocked user => ${id}")
                return true
            } else if (isRetweet && usersStore.isBlocked(account.id, retweetedStatus.user.id)) {
                Timber.d("Discarding retweeted tweet $id of a blocked user")
                return true
            } else if (quotedStatus != null && quotedStatus.user != null && usersStore.isBlocked(account.id, quotedStatus.user.id)) {
                Timber.d("Discarding quoted tweet $id of a blocked user")
                return true
            } else {
                return false
            }
        }
    }

    /**
     * Hook for subclasses to release their own resources when the stream is stopped.
     */
    protected open fun shutdown() { /* no-op */ }

}
