/*
 * Refreshes Twitter data for every stored account, or for one. A client built from the account
 * drives one updater per tweet column and one per trends column, then the mention, activity,
 * message, list and saved-search updaters, each writing into its store of the shared database.
 * Every store and the notifications object are taken from FenixApp once, when the object is built.
 */
package it.tallarel.android.fenix2.sync

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.columns.activity.ActivityUpdater
import it.tallarel.android.fenix2.columns.trends.LocalTrendsUpdater
import it.tallarel.android.fenix2.columns.updater.ColumnUpdater
import it.tallarel.android.fenix2.columns.updater.MentionsUpdater
import it.tallarel.android.fenix2.columns.updater.SavedSearchUpdater
import it.tallarel.android.fenix2.columns.updater.TwitterListUpdater
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.messages.MessagesUpdater
import timber.log.Timber
import twitter4j.TwitterException

class AccountsSync {

    private val accountsStore = FenixApp.database.accountStore
    private val columnsStore = FenixApp.database.columnStore
    private val tweetsStore = FenixApp.database.tweetStore
    private val usersStore = FenixApp.database.userStore
    private val mentions = FenixApp.database.mentions
    private val activities = FenixApp.database.activities
    private val messages = FenixApp.database.directMessages
    private val twitterLists = FenixApp.database.twitterLists
    private val savedSearches = FenixApp.database.savedSearches
    private val filters = FenixApp.database.filters
    private val notifications = FenixApp.notifications

    fun sync() {
        // A null account list counts as empty, so there is nothing to sync rather than a failure.
        for (account in accountsStore.getImmediate() ?: emptyList()) {
            sync(account)
        }
    }

    /**
     * Runs every updater of the account first and raises the notifications afterwards, each one
     * only when its updater reported something new.
     */
    fun sync(account: Account) {
        Timber.d("Sync account $account")
        val client = FenixApp.api.twitterClient(account)

        // Tweet columns with new tweets; mentions, activity, messages and favourite users have
        // their own updaters below or in FavoriteSync.
        val updatedColumns = mutableListOf<Column>()
        for (column in columnsStore.getImmediate(account.id)) {
            when (column.type) {
                Column.Type.TIMELINE,
                Column.Type.LIKES,
                Column.Type.LIST,
                Column.Type.SEARCH,
                Column.Type.USER_TIMELINE -> {
                    // Unlike the trends branch, nothing here catches an exception, so one thrown
                    // from update ends the whole sync of this account, notifications included.
                    val result = ColumnUpdater.create(column, client, tweetsStore, usersStore, filters).update()
                    if (result.result != null) updatedColumns.add(column)
                }
                // A TwitterException from trends is only logged, so the remaining columns and
                // updaters still run.
                Column.Type.LOCAL_TRENDS -> try {
                    LocalTrendsUpdater(column).update()
                } catch (e: TwitterException) {
                    Timber.e(e, "Cannot sync trends $column")
                }
                else -> {
                }
            }
        }

        val newMentions = MentionsUpdater(client, mentions, usersStore, filters).update().result != null
        val newActivity = ActivityUpdater(client, activities, usersStore).update().result == true
        // The three outcomes are read differently: mentions count as new on any non-null result,
        // activity only on exactly true, messages only on a count above zero; a null count becomes
        // 0 and raises nothing.
        val newMessages = (MessagesUpdater(client, messages, usersStore).update().result ?: 0) > 0

        // Lists and saved searches are refreshed for their stores only; their results raise no
        // notification.
        TwitterListUpdater(client, twitterLists).update()
        SavedSearchUpdater(client, savedSearches).update()

        for (column in updatedColumns) {
            notifications.newColumnTweets(account, column)
        }
        if (newMentions) notifications.newMention(account)
        if (newActivity) notifications.newInteraction(account)
        if (newMessages) notifications.newMessages(account)
    }
}
