package it.tallarel.android.fenix2.sync

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.columns.activity.ActivityUpdater
import it.tallarel.android.fenix2.columns.updater.MentionsUpdater

import timber.log.Timber

/**
 * Fetches mentions and activity of every account right away, skipping the local rate limit, when a
 * push notification from Twitter has been intercepted; then raises the notifications for what is
 * new.
 */
class ActivityPushSync : JobIntentService() {

    companion object {
        /**
         * The job id must stay unique among the app's JobIntentService jobs and the same for every
         * enqueue of this service.
         */
        private const val JOB_ID = 778

        fun start(context: Context) {
            // The empty intent carries nothing, and onHandleWork ignores it.
            JobIntentService.enqueueWork(context, ActivityPushSync::class.java, JOB_ID, Intent())
        }
    }

    /**
     * Runs on the JobIntentService background thread. An exception for one account stops the
     * accounts after it.
     */
    override fun onHandleWork(intent: Intent) {
        val database = FenixApp.database
        val notifications = FenixApp.notifications
        for (account in database.accountStore.getImmediate() ?: emptyList()) {
            Timber.d("Push sync $account")
            val client = FenixApp.api.twitterClient(account)
            val mentions = MentionsUpdater(client, database.mentions, database.userStore, database.filters)
                    .update(skipRateLimit = true)
            val activity = ActivityUpdater(client, database.activities, database.userStore)
                    .update(skipRateLimit = true)
            // Same news tests as AccountsSync: a non-null mentions result, and an activity result
            // of true.
            if (mentions.result != null) notifications.newMention(account)
            if (activity.result == true) notifications.newInteraction(account)
        }
    }
}
