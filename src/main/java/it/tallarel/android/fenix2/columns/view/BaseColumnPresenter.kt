/*
 * Drives a tweet column's view. On start, it pushes the stored column's last-read id to the view
 * and shows stored tweets together with that id. It runs the updater on pull-to-refresh and on a
 * two-minute timer, and saves the last-read id when scrolling goes idle. loadMore runs the updater
 * off the main thread, and every subscription goes into the inherited subscriptions collection.
 */
package it.tallarel.android.fenix2.columns.view

import it.tallarel.android.fenix2.columns.updater.ColumnUpdater
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.utils.extension.addTo

import java.util.concurrent.TimeUnit

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

import timber.log.Timber

internal class BaseColumnPresenter(column: Column, view: View) : ColumnPresenter(column, view) {
    /**
     * Makes a second loadMore call return at once while a load is running; the success callback
     * clears it.
     */
    private var loadingMore = false

    /**
     * Built once per presenter from the column and the inherited client, stores and filters;
     * loadMore, refresh and the timer all call it.
     */
    private val columnUpdater: ColumnUpdater = ColumnUpdater.create(column, twitterClient, tweetStore, userStore, filters)

    /**
     * Looked up in columnStore on each access, so it returns the most recently saved id.
     */
    private val lastRead: Long?
        get() = columnStore.getLastReadId(column)

    override fun loadMore() {
        if (loadingMore) return

        loadingMore = true
        // defer makes loadMore run only when subscribed, so it runs on the io scheduler and not on
        // the calling thread.
        val observable = Observable.defer { Observable.just(columnUpdater.loadMore()) }
                .subscribeOn(Schedulers.io())

        observable.subscribe(Action1 {
            loadingMore = false
        }, { e -> Timber.e(e, "There was a fatal error when loading more tweets for column " + column) })
                .addTo(subscriptions)
    }

    override fun saveLastRead() {
        // Nothing is saved when the view reports no last-read id.
        val lastRead = view.lastRead()
        if (lastRead != null) {
            Timber.d("SAVING LAST READ " + lastRead)
            columnStore.updateLastReadId(column, lastRead)
        }
    }

    override fun start() {
        super.start()

        columnStore.getColumn(column.id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { column ->
                    Timber.d("-> GOT COLUMN " + column)
                    val lastReadId = column.lastReadId
                    if (lastReadId != null) {
                        view.updateLastRead(lastReadId)
                    }
                }.addTo(subscriptions)

        // The map step reads lastRead on the io thread, so the store lookup stays off the main
        // thread and the view receives the tweets and the marker together.
        tweetStore.get(column)
                .subscribeOn(Schedulers.io())
                .map { list -> Pair(list, lastRead) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.showTweets(it.first, it.second)
                }, {
                    Timber.e(it, "Cannot load column tweets " + column)
                })
                .addTo(subscriptions)

        // Each refresh event runs update on the io scheduler and then returns to the main thread
        // to end the refresh indicator; the error path also ends it before logging.
        view.onRefresh()
                .observeOn(Schedulers.io())
                .doOnNext { columnUpdater.update() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ view.refreshFinished() }, {
                    view.refreshFinished()
                    Timber.e(it, "There was a fatal error when updating column " + column)
                }).addTo(subscriptions)

        // saveLastRead runs on the io scheduler because it writes to columnStore.
        view.scrollIdle()
                .observeOn(Schedulers.io())
                .subscribe {
                    saveLastRead()
                }.addTo(subscriptions)

        // The first update fires two minutes after start and then every two minutes; new tweets
        // reach the view only through the tweetStore subscription above.
        Observable.interval(2, 2, TimeUnit.MINUTES)
                .observeOn(Schedulers.io())
                .subscribe {
                    columnUpdater.update()
                }.addTo(subscriptions)
    }
}
