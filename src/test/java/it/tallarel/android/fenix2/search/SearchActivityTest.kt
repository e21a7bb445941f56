/*
 * Drives SearchActivity under Robolectric: opening it from a hashtag tap in MainActivity,
 * searching people, showing trends for a chosen place, saving and deleting a saved search, and
 * adding the query as a column. Each test resets StandIn and signs in alice first. Screens are
 * reached through open, which starts the activity only after its first empty lookup has landed.
 * Loads finish asynchronously, so every result is read as on-screen text through Screen.texts once
 * StandIn.idleUntil has seen it appear. submit and the small finders feed the views that the
 * assertions compare.
 */
package it.tallarel.android.fenix2.search

import android.content.Intent
import android.text.Spanned
import android.view.View
import android.widget.ExpandableListView
import android.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.Screen
import it.tallarel.android.fenix2.StandIn
import it.tallarel.android.fenix2.columns.MainActivity
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.tweet.DisplayEntitySpan
import it.tallarel.android.fenix2.tweet.entities.display.HashtagEntity
import it.tallarel.android.fenix2.widget.ClickableTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {

    /**
     * Resets StandIn before each test, so no account, tweet or setting carries over from an
     * earlier one.
     */
    @Before
    fun setUp() {
        StandIn.reset()
    }

    /**
     * On a device the screen is laid out well within the 300 ms the user suggestions wait for
     * typing to settle; here it can take longer, so that first (empty) lookup is let land first,
     * as it would on a device, lest it hide the results of a query submitted meanwhile.
     */
    private fun open(intent: Intent = Intent(RuntimeEnvironment.getApplication(), SearchActivity::class.java)): SearchActivity {
        // Only create runs here; the rest of the lifecycle waits until the tabs view is hidden.
        val controller = Robolectric.buildActivity(SearchActivity::class.java, intent).create()
        // Polls until the tabs view is GONE, taken here as the sign that the first lookup has
        // landed.
        StandIn.idleUntil { controller.get().findViewById<View>(R.id.tabs).visibility == View.GONE }
        // Returns the started, resumed and visible activity, so callers can find views and submit
        // at once.
        return controller.start().postCreate(null).resume().visible().get()
    }

    /**
     * Passing true submits the query as well as setting it.
     */
    private fun SearchActivity.submit(query: String) = findViewById<SearchView>(R.id.searchView).setQuery(query, true)

    /**
     * Collects every text under the UsersSearchView; the !! fails the test if that view is not in
     * the window.
     */
    private fun people(search: SearchActivity) = Screen.texts(Screen.find(search.window.decorView, UsersSearchView::class.java)!!)

    @Test
    fun hashtagTapInTheTimelineFindsItsTweets() {
        // The returned account is used to fetch alice's timeline, so the tagged tweet shows as a
        // row.
        val alice = StandIn.signIn("alice")
        StandIn.updateTimeline(alice)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        lateinit var text: ClickableTextView
        StandIn.idleUntil {
            // A null from firstOrNull returns false from the lambda, so idleUntil keeps polling;
            // once a row is found it is kept in text, and true ends the wait.
            text = rows(main.window.decorView).firstOrNull { it.text.startsWith("Faster builds") } ?: return@idleUntil false
            true
        }

        (text.text as Spanned).getSpans(0, text.length(), DisplayEntitySpan::class.java)
                .single { it.entity is HashtagEntity }.onClick(text)

        // The span click started an activity; its intent is read from the shadow of main and
        // opened through open, as a tap would.
        val root = open(shadowOf(main).nextStartedActivity).window.decorView
        StandIn.idleUntil { "Faster builds, mostly. #kotlin" in Screen.texts(root) }
        // alice's own #kotlin tweet must show too, while a tweet without the tag must not.
        assertTrue("Trying the new #kotlin release today" in Screen.texts(root))
        assertFalse("Weekend walk #photo #london" in Screen.texts(root))
    }

    /**
     * Walks the view tree depth first and returns every ClickableTextView in layout order, so the
     * first match is the topmost row.
     */
    private fun rows(view: View): List<ClickableTextView> = when (view) {
        is ClickableTextView -> listOf(view)
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { rows(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun peopleSearchListsTheUsersFoundAndANewQueryReplacesThem() {
        StandIn.signIn("alice")
        val search = open()

        search.submit("Bianchi")
        StandIn.idleUntil { "Bob Bianchi" in people(search) }
        // The empty-results placeholder must be gone once a user has been found.
        assertFalse(search.getString(R.string.layout_nothing_here) in people(search))
        assertFalse("Alice Rossi" in people(search))

        // A second submit must replace the earlier list, not add to it.
        search.submit("Rossi")
        StandIn.idleUntil { "Alice Rossi" in people(search) }
        assertFalse("Bob Bianchi" in people(search))
    }

    /**
     * Reads every text of the suggestions list in display order, section headers included.
     */
    private fun suggestions(search: SearchActivity) = Screen.texts(search.findViewById(R.id.searchSuggestions))

    @Test
    fun trendsAreShownForTheChosenPlace() {
        StandIn.signIn("alice")
        val search = open()

        // The menu item opens TrendsLocationDialog, which is looked up below by its tag.
        shadowOf(search).clickMenuItem(R.id.action_select_trends_location)
        StandIn.idleUntil { search.supportFragmentManager.findFragmentByTag("TrendsLocationDialog") != null }
        val dialog = search.supportFragmentManager.findFragmentByTag("TrendsLocationDialog") as TrendsLocationDialog
        val places = dialog.dialog!!.findViewById<ExpandableListView>(R.id.location_list)
        StandIn.idleUntil { places.expandableListAdapter != null }
        // first throws if no group is named United Kingdom, which fails the test.
        val uk = (0 until places.expandableListAdapter.groupCount).first { places.expandableListAdapter.getGroup(it) == "United Kingdom" }
        places.expandGroup(uk)
        // Child 0 of that group is turned into a flat list position, so performItemClick picks it
        // as a tap would.
        places.performItemClick(null, places.getFlatListPosition(ExpandableListView.getPackedPositionForChild(uk, 0)), 0)

        // While the local section is empty, the item right after the Trends header is Worldwide
        // trends, so the wait ends once local trends fill that gap.
        StandIn.idleUntil { suggestions(search).let { it[it.indexOf("Trends") + 1] != "Worldwide trends" } }
        val texts = suggestions(search)
        // Only carol is in London; bob's #kotlin trends worldwide.
        assertEquals(listOf("#photo", "#london"), texts.subList(texts.indexOf("Trends") + 1, texts.indexOf("Worldwide trends")))
        // The worldwide section is waited for on its own before the stored place is checked.
        StandIn.idleUntil { "#kotlin" in suggestions(search) }
        assertEquals(44418, FenixApp.settings.trendsLocation)
    }

    @Test
    fun aSearchSavedWithNoneBeforeIsListedAtOnceAndDeletedThere() {
        val alice = StandIn.signIn("alice")
        val search = open()
        search.submit("walk")

        shadowOf(search).clickMenuItem(R.id.action_save_search)
        // Waits until the StandIn saved searches hold exactly this one query.
        StandIn.idleUntil { FenixApp.api.twitterClient(alice).getSavedSearches().map { it.query } == listOf("walk") }
        // The user clears the query, after more than the 300 ms the suggestions wait for typing.
        Thread.sleep(500)
        // false sets the text without submitting, so the empty query brings back the suggestions
        // list.
        search.findViewById<SearchView>(R.id.searchView).setQuery("", false)
        StandIn.idleUntil { suggestions(search).containsAll(listOf("Saved searches", "walk")) }

        val list = search.findViewById<RecyclerView>(R.id.searchSuggestions)
        // The saved search's row is the child whose only text is walk; first throws if no child
        // matches.
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { Screen.texts(it) == listOf("walk") }
        // The row's action button deletes the saved search.
        row.findViewById<View>(R.id.action).performClick()
        StandIn.idleUntil { "walk" !in suggestions(search) }
        // With no saved search left, its header goes away too.
        assertFalse("Saved searches" in suggestions(search))
        assertTrue(FenixApp.api.twitterClient(alice).getSavedSearches().isEmpty())
    }

    @Test
    fun aSearchIsAddedAsAColumnWithItsTweets() {
        val alice = StandIn.signIn("alice")
        val search = open()
        search.submit("walk")

        shadowOf(search).clickMenuItem(R.id.action_add_column)

        // Read right after the click with no wait, so the SEARCH column must already be stored;
        // single fails on zero or on more than one.
        val column = FenixApp.database.columnStore.getImmediate(alice.id).single { it.type == Column.Type.SEARCH }
        assertEquals("walk", column.query)
        // Tweets arrive later, so the test waits for the column's first non-empty list before
        // checking its texts.
        StandIn.idleUntil { FenixApp.database.tweetStore.get(column).toBlocking().first().isNotEmpty() }
        assertEquals(listOf("Weekend walk #photo #london"), FenixApp.database.tweetStore.get(column).toBlocking().first().map { it.text })
    }
}
