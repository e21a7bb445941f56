package it.tallarel.android.fenix2.messages

import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.data.model.from
import it.tallarel.android.fenix2.data.store.DirectMessages
import it.tallarel.android.fenix2.data.store.UsersStore
import it.tallarel.android.fenix2.sync.Updater
import it.tallarel.android.fenix2.sync.Updater.Error.TwitterError

import timber.log.Timber

import twitter4j.TwitterException

class MessagesUpdater(
        private val twitterClient: TwitterClient,
        private val messages: DirectMessages,
        private val usersStore: UsersStore) : Updater<Int>() {

    override fun update(skipRateLimit: Boolean): Result<Int> {
        val account = twitterClient.account

        Timber.d("Updating messages " + account.screenName)

        return try {
            val mostRecent = messages.getMostRecent(account.id)
            val sinceId = mostRecent?.id ?: -1L

            val updates = twitterClient.getDirectMessages().filter { it.id > sinceId }

            val ids = ArrayList<Long>()
            ids.addAll(updates.map { it.senderId })
            ids.addAll(updates.map { it.recipientId })

            val users = if (ids.isNotEmpty()) {
                twitterClient.lookupUsers(ids.toLongArray()).map { User.from(it) }
            } else null

            with(messages.newTransaction()) {
                use {
                    if (users != null) {
                        usersStore.add(account.id, users)
                    }

                    messages.add(account.id, updates)
                    markSuccessful()
                }
            }

            Result(result = updates.size)
        } catch (e: TwitterException) {
            Timber.e(e, "Cannot update messages")
            Result(error = TwitterError(e))
        }
    }
}
