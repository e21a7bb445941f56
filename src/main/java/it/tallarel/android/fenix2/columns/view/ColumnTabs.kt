/*
 * ColumnTabs is a tab strip with one icon tab per column of the current account. When attached, it
 * reads the columns from the column store on an IO thread and builds the tabs on the main thread.
 * Each emission rebuilds the whole strip. When detached, it drops the subscription, so no emission
 * reaches a view that is off-window.
 */
package it.tallarel.android.fenix2.columns.view

import android.content.Context
import android.util.AttributeSet

import com.google.android.material.tabs.TabLayout

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.util.isNotVisible
import it.tallarel.android.utils.extension.addTo

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

import timber.log.Timber

class ColumnTabs @JvmOverloads constructor(context: Context,
                                           attrs: AttributeSet? = null,
                                           defStyleAttr: Int = 0)
    : TabLayout(context, attrs, defStyleAttr) {

    private val subscriptions = CompositeSubscription()


    /**
     * The existing tabs are removed first, so repeated emissions replace the tabs instead of
     * appending to them.
     */
    private fun populate(columns: List<Column>) {
        Timber.d("Populate columns tabs")
        removeAllTabs()
        // A hidden strip is left empty after the clear and gets no new tabs.
        if (isNotVisible()) return
        // With five or fewer columns, the tabs share the width evenly. With six or more, the strip
        // scrolls.
        tabMode = if (columns.size <= 5) TabLayout.MODE_FIXED else TabLayout.MODE_SCROLLABLE

        columns.forEach {
            val icon = it.type.icon
            val tab = newTab().setIcon(icon)
            addTab(tab)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val columnStore = FenixApp.database.columnStore
        Observable.just(FenixApp.settings.currentAccount.id)
                .flatMap({ columnStore.get(it) })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError({ Timber.d(it, "Cannot retrieve columns") })
                .onErrorReturn { emptyList() }
                .subscribe({ populate(it) })
                .addTo(subscriptions)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // clear() unsubscribes but keeps the composite usable, so a later attach can add a new
        // subscription.
        subscriptions.clear()
    }
}
