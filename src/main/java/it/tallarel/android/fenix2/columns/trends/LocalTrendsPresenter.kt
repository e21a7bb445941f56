/*
 * Joins the trend store and network updates to the view. On start it follows the stored trends for
 * the column's location and shows each emission, with a store error shown as an empty list. Each
 * refresh gesture runs the updater on the io scheduler and then tells the view it is done. Both
 * subscriptions go into the presenter's subscriptions.
 */
package it.tallarel.android.fenix2.columns.trends

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.Presenter
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.utils.extension.addTo
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class LocalTrendsPresenter(private val column: Column, private val view: View) : Presenter() {

    private val updater = LocalTrendsUpdater(column)

    override fun start() {
        super.start()

        // -1 is used when there is no location, the same key the updater writes to, so global
        // trends saved under -1 are read back here.
        FenixApp.database.trends.get(column.locationId ?: -1)
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn { emptyList() }
                .subscribe { view.showTrends(it) }
                .addTo(subscriptions)

        // The network update runs on the io scheduler and the spinner is cleared on the main
        // thread. An update error is logged and the subscription keeps serving later pulls.
        view.onRefresh()
                .observeOn(Schedulers.io())
                .doOnNext {
                    try {
                        updater.update()
                    } catch (e: Exception) {
                        Timber.e(e, "There was a fatal error when updating column $column")
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ view.refreshFinished() },
                {
                    // This handles an error from the refresh stream itself, which ends the stream,
                    // so the spinner is cleared here too.
                    view.refreshFinished()
                    Timber.e(it, "There was a fatal error when updating column $column")
                })
                .addTo(subscriptions)
    }

    /**
     * This is what the column view must provide: refresh gestures, a signal that a refresh ended,
     * and a way to display trends.
     */
    interface View {

        fun onRefresh(): Observable<Unit>

        fun refreshFinished()

        fun showTrends(trends: List<String>)
    }
}
