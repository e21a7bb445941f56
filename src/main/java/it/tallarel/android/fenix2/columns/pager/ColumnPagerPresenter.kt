/*
 * Loads the current account's column list from the column store on the IO scheduler and passes it
 * to the view on the main thread, once per start.
 */
package it.tallarel.android.fenix2.columns.pager

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.Presenter
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.utils.extension.addTo
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class ColumnPagerPresenter(private val view: View): Presenter() {

    interface View {
        fun showColumns(columns: List<Column>)
    }

    override fun start() {
        super.start()

        val columnStore  = FenixApp.database.columnStore

        // A failed read is logged and replaced by an empty list, so the view is shown no columns
        // instead of the stream ending with an error.
        Observable.just(FenixApp.settings.currentAccount.id)
            .flatMap{ columnStore.get(it)}
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { Timber.d(it, "Cannot retrieve columns") }
            .onErrorReturn { emptyList<Column>() }
            .subscribe { view.showColumns(it) }
            .addTo(subscriptions)
    }

}
