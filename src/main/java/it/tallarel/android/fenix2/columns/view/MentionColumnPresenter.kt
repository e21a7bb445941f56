/*
 * MentionColumnPresenter presents the mentions column with the same wiring as the favorites
 * presenter. Column updates feed the last-read marker, and the mentions stream is shown with the
 * stored last-read id. Manual refreshes run the mentions updater on IO, and idle scrolling saves
 * the last-read id. On top of this, a timer triggers the updater on its own every two minutes for
 * as long as the subscriptions live.
 */
package it.tallarel.android.fenix2.columns.view

import it.tallarel.android.fenix2.columns.updater.MentionsUpdater
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.utils.extension.addTo

import java.util.concurrent.TimeUnit

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

class MentionColumnPresenter(column: Column, view: ColumnPresenter.View) : ColumnPresenter(column, view) {

    private val columnUpdater = MentionsUpdater(twitterClient, mentions, userStore, filters)

    private var loadingMore = false

    /**
     * The store is re-read on each access, so each emission of mentions is paired with the value
     * current at that time.
     */
    private val lastRead: Long?
        get() = columnStore.getLastReadId(column)

    override fun loadMore() {
        loadingMore = false
    }

    /**
     * A null last-read id from the view leaves the stored value unchanged.
     */
    override fun saveLastRead() {
        view.lastRead()?.let {
            Timber.d("SAVING LAST READ $it")
            columnStore.updateLastReadId(column, it)
        }
    }

    override fun start() {
        super.start()

        columnStore.getColumn(column.id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    Timber.d("-> GOT COLUMN $it")
                    it.lastReadId?.let { view.updateLastRead(it) }
                }
                .addTo(subscriptions)

        mentions.get(currentAccount.id)
                .map { Pair(it, lastRead) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { view.showTweets(it.first, it.second) },
                        { Timber.e(it, "Cannot load column tweets $column") })
                .addTo(subscriptions)

        view.onRefresh().observeOn(Schedulers.io())
                .doOnNext {
                    // The blocking network update stays on IO. The view is told the refresh is
                    // done only after the hop back to the main thread.
                    columnUpdater.update()
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { view.refreshFinished() },
                        {
                            // The view is released from its refreshing state even when the update
                            // fails.
                            view.refreshFinished()
                            Timber.e(it, "There was a fatal error when updating mentions $column")
                        })
                .addTo(subscriptions)

        view.scrollIdle().observeOn(Schedulers.io())
                .subscribe { saveLastRead() }
                .addTo(subscriptions)

        // The first tick comes after two minutes, not at start. observeOn moves the update off the
        // timer's scheduler onto an IO thread.
        Observable.interval(2, 2, TimeUnit.MINUTES).observeOn(Schedulers.io())
                .subscribe {
                    columnUpdater.update()
                }
                .addTo(subscriptions)
    }
}
