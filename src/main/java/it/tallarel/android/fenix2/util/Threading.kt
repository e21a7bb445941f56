/*
 * Runs the block on the RxJava io scheduler at each subscription and emits its single result.
 */
package it.tallarel.android.fenix2.util

import rx.Observable
import rx.schedulers.Schedulers

fun <T: Any> defer(defer: () -> T) = Observable.defer {
    Observable.just(defer())
}.subscribeOn(Schedulers.io())
