/*
 * Copies an account's friends and followers into the user store, marking each user as followed or
 * as a follower. Both lists are read by cursor: each call returns a page of IDs, and those IDs are
 * looked up in groups of 100 and saved. Friends are done before followers. A Twitter error in one
 * list is logged and does not stop the other.
 */
package it.tallarel.android.fenix2.sync

import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.data.model.from
import it.tallarel.android.fenix2.data.store.UsersStore
import timber.log.Timber
import twitter4j.TwitterException
import kotlin.math.min

class FriendsUpdater(private val twitterClient: TwitterClient,
                     private val usersStore: UsersStore) {

    private fun updateFollowers() {
        // A cursor of -1 requests the first page. The loop ends once the returned next cursor is
        // not positive.
        var cursor: Long = -1
        var followersCount = 0
        do {
            val followersIds = twitterClient.getFollowersIds(cursor)
            val pages = followersIds.iDs
            followersCount += pages.size
            // Example: 250 IDs become the slices 0 to 99, 100 to 199 and 200 to 249. Each slice
            // costs one lookup call.
            for (i in pages.indices step 100) {
                val lastIndex = min(pages.size, i + 100)
                val page = pages.sliceArray(i until lastIndex)
                val users = twitterClient.lookupUsers(page).map {
                    User.from(it, isFollower = true)
                }
                usersStore.addFriends(twitterClient.account.id, users)
            }
            cursor = followersIds.nextCursor
        } while (followersCount < 10000 && cursor > 0) //lets cap this at 10k
    }

    private fun updateFriends() {
        var cursor: Long = -1
        var friendsCount = 0
        do {
            val friendsIds = twitterClient.getFriendsIds(cursor)
            val pages = friendsIds.iDs
            friendsCount += pages.size
            for (i in pages.indices step 100) {
                val lastIndex = min(pages.size, i + 100)
                val page = pages.sliceArray(i until lastIndex)
                val users = twitterClient.lookupUsers(page).map {
                    User.from(it, isFollowed = true)
                }
                usersStore.addFriends(twitterClient.account.id, users)
            }
            cursor = friendsIds.nextCursor
        } while (friendsCount < 10000 && cursor > 0) //lets cap this at 10k
    }

    fun update() {
        try {
            updateFriends()
        } catch (e: TwitterException) {
            Timber.e(e, "Cannot update friends")
        }
        try {
            updateFollowers()
        } catch (e: TwitterException) {
            Timber.e(e, "Cannot update followers")
        }
    }
}
