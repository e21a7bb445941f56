/*
 * One page of results with a cursor; only a positive cursor means another page follows.
 */
package it.tallarel.android.fenix2.api.twitter

data class PagedList<T>(val list: List<T>, val nextCursor: Long) {
    fun hasNext() : Boolean {
        return nextCursor > 0
    }
}
