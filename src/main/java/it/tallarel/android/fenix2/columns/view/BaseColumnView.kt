/*
 * Declares what a column view must provide on top of BetterViewAnimator: its column, loading
 * state, scroll-to-top, saved state and an unread-count stream.
 */
package it.tallarel.android.fenix2.columns.view

import android.content.Context
import android.os.Parcelable

import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.widget.BetterViewAnimator

import rx.Observable

abstract class BaseColumnView(context: Context) : BetterViewAnimator(context) {

    abstract val column: Column?

    abstract fun setLoading(loading: Boolean)

    abstract fun goToTop()

    abstract fun restoreState(state: Parcelable?)

    abstract fun saveState(): Parcelable?

    abstract fun unreadCount(): Observable<Int>?

    companion object {
        // Child indexes for the animator's loading, content and empty screens.
        const val VIEW_LOADING = 0
        const val VIEW_CONTENT = 1
        const val VIEW_EMPTY = 2
    }

}
