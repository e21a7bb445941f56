package it.tallarel.android.fenix2.navigation

import rx.functions.Func3

/**
 * Adapts a Kotlin function to rx Func3
 */
internal class NavigationPresenterSamFunc3<T1, T2, T3, R>(private val function: (T1, T2, T3) -> R) : Func3<T1, T2, T3, R> {
    /**
     * Returns whatever the wrapped function returns for the three arguments.
     */
    override fun call(p1: T1, p2: T2, p3: T3): R = function(p1, p2, p3)
}
