package it.tallarel.android.fenix2.columns

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.Screen
import it.tallarel.android.fenix2.StandIn
import it.tallarel.android.fenix2.columns.updater.ColumnUpdater
import it.tallarel.android.fenix2.data.model.Column
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import twitter4j.StatusUpdate

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() {
        StandIn.reset()
    }

    @Test
    fun showsTheColumnsAndTheStoredTimeline() {
        val alice = StandIn.signIn("alice")
        val timeline = FenixApp.database.columnStore.getImmediate(alice.id).first { it.type == Column.Type.TIMELINE }
        ColumnUpdater.create(timeline, FenixApp.api.twitterClient(alice), FenixApp.database.tweetStore,
                FenixApp.database.userStore, FenixApp.database.filters).update(true)

        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        // The newest tweets, on top: alice's retweet of carol, then bob's reply.
        StandIn.idleUntil { "Faster builds, mostly. #kotlin" in Screen.texts(root) }
        assertTrue(Screen.texts(root).containsAll(listOf("Timeline", "Weekend walk #photo #london", "Retweeted by", "Alice Rossi")))
    }

    @Test
    fun pullToRefreshBringsAPostedStatusIntoTheTimeline() {
        StandIn.signIn("alice")
        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        FenixApp.api.twitterClient(StandIn.account("bob")).updateStatus(StatusUpdate("Fresh from the oven"))

        Screen.pullToRefresh(root)

        StandIn.idleUntil { "Fresh from the oven" in Screen.texts(root) }
    }
}
