/*
 * Receives direct messages for one account from the live stream and stores them, with a
 * notification for each message sent by someone else. Messages arriving before a catch-up sync
 * succeeds, or after cleanup or disconnect, are held in pendingMessages. onConnect runs forceSync,
 * which retries on syncThread after errors. On success it unlocks and writes out the held messages
 * under the same lock.
 */
package it.tallarel.android.fenix2.streaming

import android.os.Handler
import android.os.HandlerThread

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.store.DirectMessages
import it.tallarel.android.fenix2.data.store.UsersStore
import it.tallarel.android.fenix2.messages.MessagesUpdater
import it.tallarel.android.fenix2.notifications.Notifications
import it.tallarel.android.fenix2.sync.Updater

import timber.log.Timber

import twitter4j.DirectMessage

class MessagesStream(account: Account,
                     usersStore: UsersStore,
                     notifications: Notifications,
                     private val messages: DirectMessages): Stream(account, usersStore, notifications) {

    private val syncThread = HandlerThread("Messages-SyncThread")
    /**
     * Stays true until a sync succeeds. It is written under the pendingMessages lock and also
     * marked volatile.
     */
    @Volatile private var locked = true
    /**
     * Also used as the lock for locked and for the queue.
     */
    private val pendingMessages = mutableListOf<DirectMessage>()

    private val client = FenixApp.api.twitterClient(account)
    private val updater = MessagesUpdater(client, messages, usersStore)

    private val syncHandler: Handler

    init {
        syncThread.start()
        syncHandler = Handler(syncThread.looper)
    }

    private fun forceSync() {
        Timber.d("Bringing messages up to date")

        updater.update().apply {
            // The retry delays are 10 s for a local limit, the reset time for a Twitter error (30
            // s when that is absent), and 30 s for a generic error.
            if (error is Updater.Error.RateLimit) {
                Timber.d("Hit local rate limit -> retry in 10 seconds")
                syncHandler.postDelayed({ forceSync() }, 10 * 1000)
            } else if (error is Updater.Error.TwitterError) {
                val secondsUntilReset = (error as Updater.Error.TwitterError).rateLimit?.secondsUntilReset ?: 30
                Timber.d("Hit remote rate limit -> retry in $secondsUntilReset seconds")
                syncHandler.postDelayed({ forceSync() }, secondsUntilReset * 1000L)
            } else if (error is Updater.Error.GenericError) {
                Timber.d("Hit generic error ${(error as Updater.Error.GenericError).message} -> retry in 30 seconds")
                syncHandler.postDelayed({ forceSync() }, 30 * 1000)
            } else if (error == null) {
                Timber.d("Messages up to date")
                synchronized(pendingMessages) {
                    locked = false

                    // The queue is spread into a new array, so clearing it afterwards leaves the
                    // messages being written untouched. With locked already false they go straight
                    // to storage.
                    onMessage(*pendingMessages.toTypedArray())
                    pendingMessages.clear()
                }
            }
        }
    }

    /**
     * Called both for single stream events and for flushing the queue. All messages in a call
     * share one transaction.
     */
    private fun onMessage(vararg directMessages: DirectMessage) {
        synchronized(pendingMessages) {
            if (locked) {
                pendingMessages.addAll(directMessages)
            } else {
                messages.newTransaction().use {
                    directMessages.forEach {
                        messages.add(account.id, it)
                        // Messages the account sent itself are stored without notifying. Each
                        // received message calls newMessages once, so a flush of three received
                        // messages calls it three times.
                        if (it.senderId != account.id) {
                            notifications.newMessages(account)
                        }
                    }
                    it.markSuccessful()
                }
            }
        }
    }

    override fun onCleanUp() {
        Timber.d("onCleanUp")
        locked = true
    }

    override fun onConnect() {
        Timber.d("onConnect")
        forceSync()
    }

    override fun onDirectMessage(directMessage: DirectMessage) {
        onMessage(directMessage)
    }

    override fun onDisconnect() {
        Timber.d("onDisconnect")
        // New messages queue again until the next successful sync after reconnecting.
        locked = true
    }

    override fun shutdown() {
        super.shutdown()
        // Quitting discards retries still posted to the thread.
        syncThread.quit()
    }

}
