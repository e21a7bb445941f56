/*
 * Refreshes each stored account's profile, its friends and followers, its blocked users and its
 * users with retweets turned off. The steps run in that order, and each one catches its own
 * Twitter error, so one failure does not stop the later steps.
 */
package it.tallarel.android.fenix2.sync

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.store.AccountsStore
import it.tallarel.android.fenix2.data.store.UsersStore
import timber.log.Timber
import twitter4j.TwitterException

class SettingsSync {

    private val usersStore = FenixApp.database.userStore
    private val accountsStore = FenixApp.database.accountStore

    fun sync() {
        for (account in accountsStore.getImmediate() ?: emptyList()) {
            sync(account)
        }
    }

    fun sync(account: Account) {
        Timber.d("Sync account settings $account")
        val client = FenixApp.api.twitterClient(account)
        Timber.d("Update account info $account")
        try {
            val user = client.accountInfo()
            // The stored access token and secret are carried over, and only the user details come
            // fresh from the server.
            val extended = Account.from(account.accessToken, account.accessTokenSecret, user)
            accountsStore.update(extended)
        } catch (e: TwitterException) {
            Timber.e(e, "Cannot sync account info")
        }
        Timber.d("Sync friends $account")
        // FriendsUpdater catches its own Twitter errors, so no try block is needed here.
        FriendsUpdater(client, FenixApp.database.userStore).update()
        try {
            // The blocked-user list is replaced only if the download succeeds. On failure the
            // stored list stays as it was.
            usersStore.setBlockedUsers(account.id, client.getBlockedUsers())
        } catch (e: TwitterException) {
            Timber.e(e, "Cannot download blocked users")
        }
        try {
            usersStore.setDisabledRetweetUsers(account.id, client.getNoRetweetsUsers())
        } catch (e: TwitterException) {
            Timber.e(e, "Cannot download no retweets users")
        }
    }
}
