/*
 * Base presenter: subclasses add subscriptions to a shared CompositeSubscription, and stop()
 * unsubscribes them all.
 */
package it.tallarel.android.fenix2

import rx.subscriptions.CompositeSubscription

abstract class Presenter {
    protected val subscriptions: CompositeSubscription = CompositeSubscription()

    open fun start() {}

    open fun stop() {
        subscriptions.unsubscribe()
    }
}
