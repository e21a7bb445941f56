/*
 * Checks favorite users for new tweets on each stored account and posts a notification for an
 * account when its check returns a result. The no-argument sync walks every account, or none if
 * the store returns null, and runs the per-account sync one account at a time.
 */
package it.tallarel.android.fenix2.sync

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.store.AccountsStore
import it.tallarel.android.fenix2.data.store.FavoriteUsers
import it.tallarel.android.fenix2.data.store.Filters
import it.tallarel.android.fenix2.data.store.UsersStore
import it.tallarel.android.fenix2.notifications.Notifications
import timber.log.Timber

class FavoriteSync {

    private val favorites = FenixApp.database.favoriteUsers
    private val usersStore = FenixApp.database.userStore
    private val accountsStore = FenixApp.database.accountStore
    private val filters = FenixApp.database.filters
    private val notifications = FenixApp.notifications

    fun sync() {
        for (account in accountsStore.getImmediate() ?: emptyList()) {
            sync(account)
        }
    }

    fun sync(account: Account) {
        Timber.d("Sync account favorites $account")
        // A new client and updater are built for each call, so no state carries over from one
        // account to the next.
        val client = FenixApp.api.twitterClient(account)
        val favoriteUsersUpdater = FavoriteUsersUpdater(client, favorites, usersStore, filters)
        val result = favoriteUsersUpdater.update()
        // A notification is sent only when the updater's result holds a non-null value; an error
        // or an empty result sends nothing.
        result.result?.run {
            notifications.newFavoriteTweets(account)
        }
    }
}
