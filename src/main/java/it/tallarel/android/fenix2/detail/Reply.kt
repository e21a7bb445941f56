/*
 * Pairs a tweet with two flags that are passed unchanged to TweetView.bindTo.
 */
package it.tallarel.android.fenix2.detail

import it.tallarel.android.fenix2.data.model.Tweet

class Reply(val tweet: Tweet, val isReply: Boolean, val hasReply: Boolean)
