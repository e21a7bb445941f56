/*
 * Comparator that orders tweets by ascending id, comparing the id values directly.
 */
package it.tallarel.android.fenix2.api.twitter

import it.tallarel.android.fenix2.data.model.Tweet

private class TweetIdComparator : Comparator<Tweet> {
    override fun compare(o1: Tweet?, o2: Tweet?) = o1?.id?.compareTo(o2?.id!!)!!
}
