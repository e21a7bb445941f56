package it.tallarel.android.fenix2.columns.view

import rx.functions.Action1

/**
 * Adapts a Kotlin function to rx Action1
 */
internal class ColumnTabsSamAction1<T>(private val function: (T) -> Unit) : Action1<T> {
    /**
     * Each emitted value goes straight to the wrapped function; nothing is returned.
     */
    override fun call(t: T) = function(t)
}
