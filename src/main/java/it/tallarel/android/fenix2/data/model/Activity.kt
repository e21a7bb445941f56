/*
 * One follow, like or retweet by the source user on an account; target tweet and text are
 * optional.
 */
package it.tallarel.android.fenix2.data.model

import java.util.Date

data class Activity(val id: Long, val type: Type, val time: Date, val accountId: Long, val source: User,
                    val targetTweetId: Long? = null, val text: String? = null) {
    enum class Type {
        FOLLOW, LIKE, RETWEET
    }
}
