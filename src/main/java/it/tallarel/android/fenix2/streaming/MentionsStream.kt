/*
 * Receives live stream events for one account, keeps the tweets that mention or quote it, and
 * stores each one with a notification. Storing starts only after a catch-up sync succeeds. Until
 * then, and again after cleanup or disconnect, accepted mentions wait in pendingMentions.
 * onConnect runs forceSync, and forceSync calls the updater. On success it unlocks and flushes the
 * queue under one lock. On failure it reschedules itself on syncThread. Mute filters are fed in
 * from a subscription that init starts.
 */
package it.tallarel.android.fenix2.streaming

import android.os.Handler
import android.os.HandlerThread

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.columns.updater.MentionsUpdater
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.store.Filters
import it.tallarel.android.fenix2.data.store.Mentions
import it.tallarel.android.fenix2.data.store.UsersStore
import it.tallarel.android.fenix2.filters.FilterMatcher
import it.tallarel.android.fenix2.notifications.Notifications
import it.tallarel.android.fenix2.sync.Updater
import it.tallarel.android.utils.extension.addTo

import rx.subscriptions.CompositeSubscription

import timber.log.Timber

import twitter4j.Status
import twitter4j.User

class MentionsStream(account: Account,
                     usersStore: UsersStore,
                     notifications: Notifications,
                     private val mentions: Mentions,
                     filters: Filters): Stream(account, usersStore, notifications) {

    /**
     * Runs the delayed sync retries. Only the first attempt runs on whatever thread calls
     * onConnect.
     */
    private val syncThread = HandlerThread("Mentions-SyncThread")
    /**
     * Stays true until a sync succeeds. While it is true, accepted mentions are queued instead of
     * written.
     */
    private var mentionsLocked = true
    /**
     * Also serves as the lock that guards mentionsLocked and the queue together.
     */
    private val pendingMentions = mutableListOf<Status>()

    private val client = FenixApp.api.twitterClient(account)
    private val updater = MentionsUpdater(client, mentions, usersStore, filters)

    /**
     * Each emission from the filters subscription replaces the whole list, and every incoming
     * mention is checked against it.
     */
    private var muteFilters = emptyList<FilterMatcher>()

    private val subscriptions = CompositeSubscription()

    private val syncHandler: Handler

    init {
        syncThread.start()
        // The looper exists only after start(), so the handler is built after it.
        syncHandler = Handler(syncThread.looper)

        filters.getMatchers().subscribe { muteFilters = it }
                .addTo(subscriptions)
    }

    private fun forceSync() {
        Timber.d("Bringing mentions up to date")

        updater.update().apply {
            // Retry delays: 10 s for the local rate limit, the server's reset time for a Twitter
            // error (for example 45 s gives 45000 ms), and 30 s for a generic error.
            if (error is Updater.Error.RateLimit) {
                Timber.d("Hit local rate limit -> retry in 10 seconds")
                syncHandler.postDelayed({ forceSync() }, 10 * 1000)
            } else if (error is Updater.Error.TwitterError) {
                // Falls back to 30 s when the error carries no rate-limit info. The 1000L makes
                // the delay a Long.
                val secondsUntilReset = (error as Updater.Error.TwitterError).rateLimit?.secondsUntilReset ?: 30
                Timber.d("Hit remote rate limit -> retry in $secondsUntilReset seconds")
                syncHandler.postDelayed({ forceSync() }, secondsUntilReset * 1000L)
            } else if (error is Updater.Error.GenericError) {
                Timber.d("Hit generic error ${(error as Updater.Error.GenericError).message} -> retry in 30 seconds")
                syncHandler.postDelayed({ forceSync() }, 30 * 1000)
            } else if (error == null) {
                Timber.d("Mentions up to date")
                // Unlocking and flushing in one block makes a concurrent onMention wait, then
                // write directly, so nothing is added to a queue that is about to be cleared.
                synchronized(pendingMentions) {
                    mentionsLocked = false

                    // mentionsLocked is already false here, so the queued batch goes straight to
                    // storage. It is cleared only afterwards because the same list is passed in.
                    onMentions(pendingMentions)
                    pendingMentions.clear()
                }
            }
        }
    }

    private fun onMention(status: Status) {
        // Muted mentions are dropped before they can be queued or stored.
        if (FilterMatcher.match(status, muteFilters)) {
            Timber.d("Filtering mention ${status.id} - ${status.text}")
            return
        }

        synchronized(pendingMentions) {
            if (mentionsLocked) {
                pendingMentions.add(status)
            } else {
                // The user and the mention are written in one transaction. It is marked successful
                // before use closes it.
                mentions.newTransaction().use {
                    usersStore.add(account.id, status)
                    mentions.add(account.id, status)
                    it.markSuccessful()
                }
                notifications.newMention(account)
            }
        }
    }

    /**
     * Used to flush a batch. The batch is filtered again against the current mute filters, and a
     * non-empty batch produces a single notification rather than one per status.
     */
    private fun onMentions(statuses: List<Status>) {
        val filteredMentions = FilterMatcher.filter(statuses, muteFilters)

        if (filteredMentions.isNotEmpty()) {
            if (mentionsLocked) {
                pendingMentions.addAll(filteredMentions)
            } else {
                mentions.newTransaction().use {
                    filteredMentions.forEach {
                        usersStore.add(account.id, it)
                        mentions.add(account.id, it)
                    }
                    it.markSuccessful()
                }
                notifications.newMention(account)
            }
        }
    }

    override fun onCleanUp() {
        Timber.d("onCleanUp")
        // Relocking means new mentions queue until the next onConnect sync succeeds.
        mentionsLocked = true
    }

    override fun onConnect() {
        Timber.d("onConnect")
        forceSync()
    }

    override fun onDisconnect() {
        Timber.d("onDisconnect")
        mentionsLocked = true
    }

    override fun onQuotedTweet(source: User?, target: User?, quotingTweet: Status?) {
        Timber.d("QUOTED TWEET source=${source?.screenName} target=${target?.screenName} status=${quotingTweet?.text}")
        // A quote counts as a mention only when it quotes this account, comes from another user,
        // and involves no blocked user.
        if (target?.id == account.id && source != null && source.id != account.id && quotingTweet != null && !isBlocked(quotingTweet)) {
            onMention(quotingTweet)
        }
    }

    override fun onStatus(status: Status?) {
        status?.let {
            // A status is taken when it names the account in its mentions, is not the account's
            // own tweet, and is not a retweet of one of the account's tweets.
            val ownTweet = it.user.id == account.id
            val retweeting = it.isRetweet && it.retweetedStatus?.user?.id == account.id
            val mentioning = it.userMentionEntities.any {
                it.id == account.id
            }

            if (!isBlocked(status) && mentioning && !retweeting && !ownTweet) {
                onMention(status)
            }
        }
    }

    override fun shutdown() {
        super.shutdown()
        // Quitting the thread discards any retry still waiting in its queue.
        syncThread.quit()
    }

}
