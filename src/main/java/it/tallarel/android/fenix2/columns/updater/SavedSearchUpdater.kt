/*
 * Replaces the account's stored saved searches with a fresh copy from the client, deleting and
 * re-adding inside one transaction. A TwitterException or a null result leaves the stored searches
 * untouched.
 */
package it.tallarel.android.fenix2.columns.updater

import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.data.store.SavedSearches
import kotlin.io.use
import timber.log.Timber
import twitter4j.TwitterException

class SavedSearchUpdater(private val client: TwitterClient, private val savedSearches: SavedSearches) {

    fun update() {
        val newLists = try {
            client.getSavedSearches()
        } catch (e: TwitterException) {
            Timber.e(e, "Cannot update saved searches")
            return
        }
        newLists?.let {
            savedSearches.newTransaction().use {
                savedSearches.deleteAll(client.account.id)
                savedSearches.add(newLists)
                it.markSuccessful()
            }
        }
    }
}
