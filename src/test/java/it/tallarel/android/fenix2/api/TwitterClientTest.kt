/*
 * Checks the Twitter client against alice's seeded home timeline on StandIn's server: paging with
 * maxId and sinceId, and posting a status.
 */
package it.tallarel.android.fenix2.api

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.StandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import twitter4j.StatusUpdate

@RunWith(RobolectricTestRunner::class)
class TwitterClientTest {

    @Test
    fun homeTimelinePagesAndShowsAPostedStatus() {
        StandIn.reset()
        val client = FenixApp.api.twitterClient(StandIn.account("alice"))
        val home = client.getHomeTimeline()
        // The first tweet is taken as the newest, since the timeline comes newest first.
        val newest = home.first().id

        // max_id pages below the given tweet, since_id above it.
        assertEquals(home.drop(1).take(2).map { it.id }, client.getHomeTimeline(count = 2, maxId = newest).map { it.id })
        client.updateStatus(StatusUpdate("Posted from the client"))
        // Only the new status lies above newest, so it is the whole result.
        assertEquals(listOf("Posted from the client"), client.getHomeTimeline(sinceId = newest).map { it.text })
    }
}
