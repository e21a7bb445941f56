/*
 * Replaces the account's stored lists with the client's current lists, deleting and re-adding
 * inside one transaction. A TwitterException is logged, and it or a null result leaves the stored
 * lists as they were.
 */
package it.tallarel.android.fenix2.columns.updater

import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.data.store.TwitterLists
import kotlin.io.use
import timber.log.Timber
import twitter4j.TwitterException

class TwitterListUpdater(private val client: TwitterClient, private val lists: TwitterLists) {

    fun update() {
        val newLists = try {
            client.getLists()
        } catch (e: TwitterException) {
            Timber.e(e, "Cannot update account lists")
            return
        }
        newLists?.let {
            lists.newTransaction().use {
                lists.deleteAll(client.account.id)
                lists.add(newLists)
                it.markSuccessful()
            }
        }
    }
}
