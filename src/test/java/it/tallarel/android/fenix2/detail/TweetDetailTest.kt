/*
 * Tests TweetDetailActivity, opened either from a timeline row tap or from an intent built by
 * TweetDetailActivity.start. It covers a reply shown with its parent and the replies under it, the
 * More › View thread list of a self-thread in order, and a toast for a deleted tweet. Each test
 * signs alice in, posts through per-account clients, and opens whatever activity the app started
 * by loading the class its intent names. row finds a tweet row by its text among the siblings of
 * the first TweetView, and tap sends a down and an up and then advances the main looper past the
 * double-tap wait.
 */
package it.tallarel.android.fenix2.detail

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.Screen
import it.tallarel.android.fenix2.StandIn
import it.tallarel.android.fenix2.columns.MainActivity
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.tweet.TweetView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import twitter4j.StatusUpdate
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TweetDetailTest {

    private lateinit var alice: Account

    @Before
    fun setUp() {
        StandIn.reset()
        // Set again before every test; detailIntent fetches tweets through alice's client.
        alice = StandIn.signIn("alice")
    }

    @Test
    fun aRowTapOpensTheDetailWithTheParentAndTheRepliesOfTheReplyPage() {
        val question = post("bob", "Which build tool do you use?")
        // answer replies to question, and carol's post replies to answer, so the detail of answer
        // has one parent and one reply.
        val answer = post("alice", "@bob Maven, still", question)
        post("carol", "@alice same here", answer)
        StandIn.updateTimeline(alice)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits for the row to be bound, since the column fills in after setup.
        StandIn.idleUntil { row(main.window.decorView, "Maven, still") != null }

        tap(row(main.window.decorView, "Maven, still")!!)

        val detail = open(shadowOf(main).nextStartedActivity)
        StandIn.idleUntil { Screen.texts(detail.window.decorView).any { "same here" in it } }
        // Scrolls to position 0 so that the parent's text is on screen and can be read.
        detail.findViewById<RecyclerView>(R.id.conversationView).scrollToPosition(0)
        StandIn.idleUntil { Screen.texts(detail.window.decorView).any { "Which build tool do you use?" in it } }
        // The replies came from the scraped reply page, not from the timeline fallback.
        assertTrue("GET mobile.twitter.com/alice/status/$answer" in StandIn.server.outsideHosts().served())
        assertTrue(StandIn.server.requests().none { "user_timeline" in it })
    }

    @Test
    fun moreViewThreadListsASelfThreadInOrder() {
        val first = post("alice", "Builds, a thread 1/3")
        val second = post("alice", "Caching matters 2/3", first)
        post("alice", "So does the daemon 3/3", second)
        // A tweet by the same author that replies to nothing must stay out of the thread.
        post("alice", "Unrelated news")
        // Opens on the middle part, so the thread list has to reach parts both before and after
        // it.
        val detail = open(detailIntent(second))
        StandIn.idleUntil { Screen.texts(detail.window.decorView).any { "Caching matters" in it } }

        detail.findViewById<View>(R.id.more).performClick()
        StandIn.idleUntil { ShadowDialog.getLatestDialog() != null }
        Screen.click(ShadowDialog.getLatestDialog().window!!.decorView, "View thread")

        val root = open(shadowOf(detail).nextStartedActivity).window.decorView
        StandIn.idleUntil { Screen.texts(root).any { "3/3" in it } }
        // Keeps only texts carrying a 1/3, 2/3 or 3/3 marker, leaving out any other text on
        // screen.
        val parts = Screen.texts(root).filter { Regex("[123]/3").containsMatchIn(it) }
        assertEquals(listOf("Builds, a thread 1/3", "Caching matters 2/3", "So does the daemon 3/3"), parts)
        assertTrue("Unrelated news" !in Screen.texts(root))
    }

    @Test
    fun aDeletedTweetGivesTweetNotFound() {
        val gone = post("alice", "Posted in haste")
        // The intent is built while the tweet still exists, because detailIntent fetches it; the
        // deletion after that leaves the intent pointing at a tweet that is gone.
        val intent = detailIntent(gone)
        FenixApp.api.twitterClient(alice).deleteTweet(gone)

        open(intent)

        StandIn.idleUntil { ShadowToast.getTextOfLatestToast() == "Tweet not found." }
    }

    private fun post(user: String, text: String, inReplyTo: Long = -1): Long =
            FenixApp.api.twitterClient(StandIn.account(user)).updateStatus(StatusUpdate(text).inReplyToStatusId(inReplyTo)).id

    /** The intent the app builds for a stored tweet's detail. */
    private fun detailIntent(id: Long): Intent {
        val from = Robolectric.buildActivity(Activity::class.java).get()
        // start is handed a bare activity, and the intent it starts is taken back from that
        // activity's shadow instead of being launched.
        TweetDetailActivity.start(from, FenixApp.api.twitterClient(alice).getTweet(id, alice.id))
        return shadowOf(from).nextStartedActivity
    }

    private fun open(intent: Intent): Activity =
            Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()

    /**
     * Gives null when no TweetView is on screen; otherwise only the children of the first row's
     * parent are searched.
     */
    private fun row(root: View, text: String): TweetView? =
            Screen.find(root, TweetView::class.java)?.let { first ->
                val list = first.parent as android.view.ViewGroup
                (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<TweetView>()
                        .firstOrNull { row -> Screen.texts(row).any { text in it } }
            }

    /** A single tap, confirmed once the double-tap time has passed. */
    private fun tap(view: View) {
        // The down and up are 50 ms apart at point (10, 10) of the view; 500 ms of main-looper
        // time then pass, so a single tap held back for a possible second tap is delivered.
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }
}
