/*
 * Builds twitter4j Paging objects with a page size and optional id bounds.
 */
package it.tallarel.android.fenix2.api.twitter

import twitter4j.Paging

internal fun paging(count: Int = 200, sinceId: Long? = -1, maxId: Long? = -1) =
        Paging().count(count)
                .apply {
                    sinceId?.takeIf { it > 0 }?.let { this.sinceId = it }
                    // Null or non-positive ids are ignored, and maxId 500 becomes 499, which
                    // excludes that tweet.
                    maxId?.takeIf { it > 0 }?.let { this.maxId = it - 1 }
                }
