/*
 * Writes a User and a fully populated Tweet to a Parcel and reads each back through its CREATOR,
 * expecting a value equal to the original. roundTrip rewinds the parcel to position 0 between the
 * write and the read, and recycles it once the copy is made.
 */
package it.tallarel.android.fenix2.data

import android.os.Parcel
import android.os.Parcelable
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

/**
 * Tweet and User cross Parcels (intents, saved state) through the PaperParcel classes.
 */
@RunWith(RobolectricTestRunner::class)
class ParcelTest {

    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        // Reading starts where writing stopped unless the position is reset, so without this line
        // the creator would read past the written data.
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun tweetAndUserComeBackEqual() {
        val bob = User(2, "Bob", "bob", "https://pbs.example/bob_normal.png", "Builds things.", null, false, isFollower = true)
        // bob and carol put null in different constructor slots, so each of those fields crosses
        // the parcel both null and set.
        val carol = User(3, "Carol", "carol", "https://pbs.example/carol_normal.png", null, "https://pbs.example/banner", true)
        val quoted = Tweet(10, 1, carol, "Morning light", Date(1_000), "web")
        // The retweet nests bob as the retweeter and a quoted tweet with its own user, so equality
        // also covers the nested objects.
        val retweet = Tweet(11, 1, carol, "Weekend walk", Date(2_000), "web", isFavoritedByMe = true,
                inReplyToStatusId = 10, inReplyToScreenName = "carol", inReplyToUserId = 3, isRetweet = true,
                retweeter = bob, retweetTime = Date(3_000), originalId = 9, favoriteCount = 4, retweetCount = 2,
                quotedTweetId = 10, quoteTweet = quoted, displayTextStart = 0, displayTextEnd = 12)

        assertEquals(bob, roundTrip(bob, User.CREATOR))
        assertEquals(retweet, roundTrip(retweet, Tweet.CREATOR))
    }
}
