/*
 * Follows a GIF from search to post. ComposeActivity's attachGif button starts GifSearchActivity
 * for a result, and the picker's list shows 6 items before any query, none for "zebra" and 2 for
 * "cat". The result of the picked row is handed back to compose by hand. Sending then runs
 * ComposeService's intent handling directly, and the posted tweet's text and media URL extension
 * are checked.
 */
package it.tallarel.android.fenix2.compose

import android.app.Activity
import android.widget.EditText
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.StandIn
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GifSearchTest {

    @Before
    fun setUp() {
        StandIn.reset()
    }

    @Test
    fun thePickerListsTrendingAndFoundGifsAndThePickedOnePostsWithTheTweet() {
        val alice = StandIn.signIn("alice")
        val compose = Robolectric.buildActivity(ComposeActivity::class.java).setup().get()
        compose.findViewById<android.view.View>(R.id.attachGif).performClick()
        // The request is kept so that the picker's result can be delivered back under the same
        // request.
        val request = shadowOf(compose).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(GifSearchActivity::class.java, request.intent).setup().get()
        val list = picker.findViewById<RecyclerView>(R.id.list)
        StandIn.idleUntil { list.adapter!!.itemCount == 6 }

        search(picker, "zebra")
        StandIn.idleUntil { list.adapter!!.itemCount == 0 }
        search(picker, "cat")
        StandIn.idleUntil { list.adapter!!.itemCount == 2 }
        // Clicking a row sets the picker's result code and intent, which are then passed to
        // compose with receiveResult.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        shadowOf(compose).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        StandIn.idleUntil { compose.findViewById<RecyclerView>(R.id.attachments).adapter!!.itemCount == 1 }
        compose.findViewById<EditText>(R.id.composeText).setText("Me, today")
        compose.findViewById<android.view.View>(R.id.sendButton).performClick()
        val send = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        // handleIntent runs the send on this thread, so the tweet exists as soon as it returns.
        Robolectric.buildIntentService(ComposeService::class.java, send).handleIntent()

        val posted = FenixApp.api.twitterClient(alice).getUserStatuses("alice").first()
        // The posted text can gain a link after the typed words, so only the part before " http"
        // is compared.
        assertEquals("Me, today", posted.text.substringBefore(" http"))
        assertEquals(listOf("gif"), posted.mediaEntities.map { it.mediaURL.substringAfterLast('.') })
    }

    /**
     * setQuery with submit set to true fires the query as a search key press would.
     */
    private fun search(picker: Activity, query: String) =
            picker.findViewById<SearchView>(R.id.searchView).setQuery(query, true)
}
