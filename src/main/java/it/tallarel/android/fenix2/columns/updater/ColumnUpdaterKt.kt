/*
 * Holds checkColumnRemoteMarker, which update calls when reading-position sync is enabled.
 */
@file:JvmName("ColumnUpdaterKt")

package it.tallarel.android.fenix2.columns.updater

import it.tallarel.android.fenix2.api.twitter.TwitterClient

fun checkColumnRemoteMarker(client: TwitterClient, columnId: Long) {
}
