/*
 * FavoriteColumnPresenter is a column presenter that shows the timeline of favorite users. Its
 * start method wires four streams into the shared subscriptions. Column changes push the stored
 * last-read id to the view. Timeline emissions go to the view together with the current last-read
 * id. Refresh requests run the updater on IO. Idle scrolling stores the view's last-read id.
 * super.start() runs before this wiring.
 */
package it.tallarel.android.fenix2.columns.view

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.sync.FavoriteUsersUpdater
import it.tallarel.android.utils.extension.addTo

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

class FavoriteColumnPresenter(column: Column, view: ColumnPresenter.View) : ColumnPresenter(column, view) {

    private val favoriteUsers = FenixApp.database.favoriteUsers

    private val columnUpdater = FavoriteUsersUpdater(
            twitterClient, favoriteUsers, userStore, filters)

    private var loadingMore = false

    /**
     * Each access queries the column store again, so every timeline emission is paired with the
     * value stored at that moment.
     */
    private val lastRead: Long?
        get() = columnStore.getLastReadId(column)

    override fun loadMore() {
        loadingMore = false
    }

    /**
     * When the view reports no last-read id, nothing is written.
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

        favoriteUsers.getTimeline(currentAccount.id)
                .map { Pair(it, lastRead) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { view.showTweets(it.first, it.second) },
                        { Timber.e(it, "Cannot load column tweets $column") }
                )
                .addTo(subscriptions)

        view.onRefresh().observeOn(Schedulers.io())
                .doOnNext {
                    columnUpdater.update()
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { view.refreshFinished() },
                        {
                            // refreshFinished is called on failure as well as on success, so the
                            // view's refresh state is ended either way.
                            view.refreshFinished()
                            Timber.e(it, "There was a fatal error when updating favorite timeline $column")
                        })
                .addTo(subscriptions)

        // Saving runs on IO because it writes to the column store.
        view.scrollIdle().observeOn(Schedulers.io())
                .subscribe { saveLastRead() }
                .addTo(subscriptions)
    }
}
