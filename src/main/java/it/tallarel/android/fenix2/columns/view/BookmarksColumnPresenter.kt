/*
 * Presents the bookmarks column. It shows the current account's bookmarked tweets from the
 * database, using the newest bookmark's id as the last-read marker, and forwards the stored
 * column's last-read id to the view. Refresh and load-more only end the view's refresh state, and
 * last-read is never saved.
 */
package it.tallarel.android.fenix2.columns.view

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.utils.extension.addTo

import rx.android.schedulers.AndroidSchedulers

import timber.log.Timber

class BookmarksColumnPresenter(column: Column, view: View) : ColumnPresenter(column, view) {
    private var loadingMore = false

    /**
     * Taken from the newest bookmarked tweet for the current account, not from columnStore as in
     * the base presenter.
     */
    private val lastRead: Long?
        get() = FenixApp.database.bookmarks.getNewestTweetId(currentAccount.id)

    override fun loadMore() {
        loadingMore = false
        view.refreshFinished()
    }

    override fun saveLastRead() {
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

        // With no subscribeOn, the lastRead lookup inside map runs on whatever thread the
        // bookmarks observable emits on.
        FenixApp.database.bookmarks
                .get(currentAccount.id)
                .map { list -> Pair(list, lastRead) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.showTweets(it.first, it.second)
                }, {
                    Timber.e(it, "Cannot load column tweets " + column)
                })
                .addTo(subscriptions)

        // Refresh fetches nothing; it only ends the view's refresh indicator.
        view.onRefresh()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ view.refreshFinished() }, {
                    view.refreshFinished()
                }).addTo(subscriptions)
    }
}
