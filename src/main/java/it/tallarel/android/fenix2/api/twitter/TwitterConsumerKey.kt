/*
 * Holds a Twitter API consumer key and its secret.
 */
package it.tallarel.android.fenix2.api.twitter

data class TwitterConsumerKey(val key: String,
                              val secret: String)
