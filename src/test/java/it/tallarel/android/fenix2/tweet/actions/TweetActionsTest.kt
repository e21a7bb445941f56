/*
 * Checks a timeline row's buttons and its More menu in MainActivity for alice under Robolectric.
 * Each outcome is read both from StandIn, through the client, and from the local tweet store.
 * setUp resets StandIn, signs in and fetches the timeline, and main is built lazily on first use,
 * so every test sees that data. row finds a TweetView by its text after waiting for it; more opens
 * a row's TweetActionsDialog and returns its list; pick taps an entry and waits for the dialog to
 * close.
 */
package it.tallarel.android.fenix2.tweet.actions

import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.Screen
import it.tallarel.android.fenix2.StandIn
import it.tallarel.android.fenix2.columns.MainActivity
import it.tallarel.android.fenix2.compose.ComposeActivity
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.tweet.TweetView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import twitter4j.TwitterException

/**
 * The buttons and the More menu of a row in MainActivity's timeline, as alice.
 */
@RunWith(RobolectricTestRunner::class)
class TweetActionsTest {

    private lateinit var alice: Account
    private lateinit var timeline: Column
    /**
     * Lazy, so MainActivity is built only when a test first uses it; the delete test adds its
     * tweet before that.
     */
    private val main by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    @Before
    fun setUp() {
        StandIn.reset()
        alice = StandIn.signIn("alice")
        timeline = StandIn.updateTimeline(alice)
    }

    /**
     * Reads the timeline column's tweets from the store as they are at the moment of the call.
     */
    private fun stored(): List<Tweet> = FenixApp.database.tweetStore.get(timeline).toBlocking().first()

    /**
     * Fetches the tweet from StandIn rather than from the store; the delete test expects a
     * TwitterException once it is gone.
     */
    private fun onStandIn(tweet: Tweet) = FenixApp.api.twitterClient(alice).getTweet(tweet.id, alice.id)

    /**
     * Depth-first walk that returns each TweetView in layout order, without looking inside a
     * TweetView.
     */
    private fun rows(view: View): List<TweetView> = when (view) {
        is TweetView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { rows(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Matches a substring of any text in the row, so a prefixed text still matches.
     */
    private fun shows(row: TweetView, text: String) = Screen.texts(row).any { it.contains(text) }

    private fun row(text: String): TweetView {
        // Waits until such a row is laid out, since the list fills asynchronously.
        StandIn.idleUntil { rows(main.window.decorView).any { shows(it, text) } }
        // first returns the topmost matching row.
        return rows(main.window.decorView).first { shows(it, text) }
    }

    /** Opens the row's More menu and returns its entries' list. */
    private fun more(text: String): ListView {
        row(text).findViewById<View>(R.id.more).performClick()
        StandIn.idleUntil { main.supportFragmentManager.fragments.any { it is TweetActionsDialog } }
        val dialog = main.supportFragmentManager.fragments.filterIsInstance<TweetActionsDialog>().single()
        // The list's id comes from it.tallarel.android.utils.R; the !! fails if the dialog is not
        // showing.
        return dialog.dialog!!.findViewById<ListView>(it.tallarel.android.utils.R.id.list)
    }

    /**
     * getView builds each entry's view from the adapter, so labels are read even for entries not
     * laid out on screen.
     */
    private fun ListView.labels() = (0 until adapter.count).flatMap { Screen.texts(adapter.getView(it, null, this)) }

    private fun ListView.pick(label: String) {
        val position = labels().indexOf(label)
        // setSelection lays the entry out, so that its child view exists.
        setSelection(position)
        // Child views are indexed from the first visible position, so that position is subtracted
        // from the adapter position.
        performItemClick(getChildAt(position - firstVisiblePosition), position, adapter.getItemId(position))
        // The action's effect is checked only after the dialog has gone.
        StandIn.idleUntil { main.supportFragmentManager.fragments.none { it is TweetActionsDialog } }
    }

    @Test
    fun likeAndRetweetReachTheStandInAndTheStore() {
        // endsWith is used because the stored text starts with @alice, as the reply test shows.
        val tweet = stored().first { it.text.endsWith("Faster builds, mostly. #kotlin") }

        row("Faster builds").findViewById<View>(R.id.actionLike).performClick()
        row("Faster builds").findViewById<View>(R.id.actionRetweet).performClick()

        // Both flags reach the store asynchronously; the wait ends only when both are set.
        StandIn.idleUntil { stored().first { it.id == tweet.id }.let { it.isFavoritedByMe && it.isRetweetedByMe } }
        assertTrue(onStandIn(tweet).isFavoritedByMe)
        assertTrue(onStandIn(tweet).isRetweetedByMe)
    }

    @Test
    fun replyOpensComposeReplyingToTheTweet() {
        row("Faster builds, mostly. #kotlin").findViewById<View>(R.id.actionReply).performClick()

        val compose = shadowOf(main).nextStartedActivity
        assertEquals(ComposeActivity::class.java.name, compose.component!!.className)
        val replyTo = compose.getParcelableExtra<Tweet>(ComposeActivity.ACTION_REPLY_TO_TWEET)!!
        // The reply target keeps its full text, leading mention included.
        assertEquals("@alice Faster builds, mostly. #kotlin", replyTo.text)
        assertEquals("bob", replyTo.user.screenName)
    }

    @Test
    fun deletingAnOwnTweetRemovesItFromTheStandInAndTheList() {
        // A new tweet of alice's own is posted through the client, and the timeline is fetched
        // again so that it is stored.
        FenixApp.api.twitterClient(alice).updateStatus(twitter4j.StatusUpdate("Typo, will delete"))
        StandIn.updateTimeline(alice)
        val tweet = stored().first { it.text == "Typo, will delete" }
        // The column opens at the tweet read last; the new one is above it.
        (row("Faster builds").parent as RecyclerView).scrollToPosition(0)

        more(tweet.text).pick(main.getString(R.string.delete_tweet))

        StandIn.idleUntil { stored().none { it.id == tweet.id } }
        StandIn.idleUntil { rows(main.window.decorView).none { shows(it, tweet.text) } }
        // The try gives 0 if the tweet is still found and otherwise the exception's status code;
        // 404 means StandIn no longer has the tweet.
        assertEquals(404, try { onStandIn(tweet); 0 } catch (e: TwitterException) { e.statusCode })
    }

    @Test
    fun aBookmarkedRetweetIsRemovedFromItsMenu() {
        // The first stored retweet; the assertion checks which one it is.
        val retweet = stored().first { it.isRetweet }
        assertEquals("Weekend walk #photo #london", retweet.text)

        more(retweet.text).pick(main.getString(R.string.add_to_bookmarks))
        // Bookmarks are keyed by the original tweet's id, not the retweet's.
        assertTrue(FenixApp.database.bookmarks.isBookmarked(alice.id, retweet.originalId!!))

        more(retweet.text).pick(main.getString(R.string.remove_from_bookmarks))
        assertFalse(FenixApp.database.bookmarks.isBookmarked(alice.id, retweet.originalId!!))
        // After removal the menu offers adding the bookmark again.
        assertTrue(main.getString(R.string.add_to_bookmarks) in more(retweet.text).labels())
    }
}
