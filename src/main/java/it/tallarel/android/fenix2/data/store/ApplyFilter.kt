/*
 * An IntentService that applies one saved filter to data already stored. It loads the filter named
 * by the id extra, then goes through every account. For each account it collects the ids of
 * matching tweets from the account's columns, mentions and favorite-user timelines, and hands each
 * id list to that store's filter call. All of this runs inside one transaction, and the column
 * widgets are refreshed once it ends.
 */
package it.tallarel.android.fenix2.data.store

import android.app.IntentService
import android.content.Context
import android.content.Intent

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.appwidget.updateColumnWidgets
import it.tallarel.android.fenix2.filters.Filter
import it.tallarel.android.fenix2.filters.FilterMatcher

import timber.log.Timber

class ApplyFilter : IntentService("ApplyFilter") {

    companion object {

        /**
         * Passes the filter id under the "id" extra, which onHandleIntent reads back.
         */
        fun start(context: Context, filterId: Long) {
            val intent = Intent(context, ApplyFilter::class.java)
            intent.putExtra("id", filterId)
            context.startService(intent)
        }

    }

    private fun applyFilter(filter: Filter) {

        val tweetStore = FenixApp.database.tweetStore
        val columnStore = FenixApp.database.columnStore
        val accountStore = FenixApp.database.accountStore
        val mentions = FenixApp.database.mentions
        val favoriteUsers = FenixApp.database.favoriteUsers

        val matcher = FilterMatcher.matcher(filter)

        // Filter the stored tweets of every account
        for (account in accountStore.getImmediate()) {

            // The columns may be null, and then the tweet id list passed to tweetStore.filter is
            // null as well.
            val columns = columnStore.getImmediate(account.id)
            val tweets = columns
                    ?.flatMap { tweetStore.getImmediate(it) }
                    ?.filter { matcher.matches(it) }?.map { it.id } // Ids of the tweets matching the filter

            tweetStore.filter(tweets)

            mentions.filter(mentions.getImmediate(account.id).filter { matcher.matches(it) }.map { it.id })

            // Filter favorite users timelines
            favoriteUsers.filter(favoriteUsers.getTimelineImmediate(account.id).filter { matcher.matches(it) }.map { it.id })

        }
    }

    override fun onHandleIntent(intent: Intent?) {

        // A missing intent or extra gives -1.
        val id = intent?.getLongExtra("id", -1) ?: -1
        val filter = FenixApp.database.filters[id]
        Timber.d("Applying new filter $id $filter")
        if (filter == null) {
            return
        }

        // Every store shares one database, so the writes for all accounts commit together.
        // markSuccessful is reached only if applyFilter finishes, and otherwise closing the
        // transaction rolls it back.
        FenixApp.database.tweetStore.newTransaction().use {

            applyFilter(filter!!)
            it.markSuccessful()

        }

        // Runs after the transaction is closed, so widgets read the committed state.
        updateColumnWidgets(this)

    }

}
