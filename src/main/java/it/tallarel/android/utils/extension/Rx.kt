/*
 * Adds a Subscription to a CompositeSubscription and returns it, so it can sit inline at the end
 * of a subscribe chain.
 */
package it.tallarel.android.utils.extension

import rx.Subscription
import rx.subscriptions.CompositeSubscription

fun Subscription.addTo(compositeSubscription: CompositeSubscription): Subscription {
    compositeSubscription.add(this)
    return this
}
