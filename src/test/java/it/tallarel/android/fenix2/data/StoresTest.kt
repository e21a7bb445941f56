/*
 * Fills the app's stores by calling the updaters directly, with no screen involved, and reads them
 * back with toBlocking().first() on their observable getters. Each test has accounts post or send
 * messages through the API client, runs update(true) once per updater, and then checks order and
 * content. The cases covered are the timeline and mentions without the muted #photo tweet, a
 * draft's add, lookup and delete, direct-message conversations with unread counts, and the
 * favourite-users timeline with its since ids.
 */
package it.tallarel.android.fenix2.data

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.StandIn
import it.tallarel.android.fenix2.columns.updater.ColumnUpdater
import it.tallarel.android.fenix2.columns.updater.MentionsUpdater
import it.tallarel.android.fenix2.compose.StatusUpdate
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.data.model.from
import it.tallarel.android.fenix2.filters.Filter
import it.tallarel.android.fenix2.messages.MessagesUpdater
import it.tallarel.android.fenix2.sync.FavoriteUsersUpdater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The stores through the updaters that fill them from the API stand-in, read back as the screens
 * read them.
 */
@RunWith(RobolectricTestRunner::class)
class StoresTest {

    /**
     * A getter, so each use reads FenixApp.database at that moment rather than once when the test
     * object is built.
     */
    private val database get() = FenixApp.database

    @Before
    fun setUp() {
        StandIn.reset()
    }

    private fun post(screenName: String, text: String) =
            FenixApp.api.twitterClient(StandIn.account(screenName)).updateStatus(twitter4j.StatusUpdate(text))

    @Test
    fun timelineAndMentionsAreStoredWithoutMutedTweets() {
        val alice = StandIn.signIn("alice")
        post("bob", "@alice lunch at noon?")
        post("carol", "@alice see my #photo")
        // The hashtag filter is added before any update, so carol's #photo mention has to be
        // dropped on its way into both the timeline and the mentions.
        database.filters.add(Filter.Hashtag(hashtag = "photo"))
        val client = FenixApp.api.twitterClient(alice)
        val timeline = database.columnStore.getImmediate(alice.id).first { it.type == Column.Type.TIMELINE }

        // ColumnUpdater.create is given the timeline column and builds the updater used for it.
        ColumnUpdater.create(timeline, client, database.tweetStore, database.userStore, database.filters).update(true)
        MentionsUpdater(client, database.mentions, database.userStore, database.filters).update(true)

        val tweets = database.tweetStore.get(timeline).toBlocking().first()
        // bob's lunch post leads the list, and carol's #photo mention is absent.
        assertEquals(listOf("@alice lunch at noon?", "@alice Faster builds, mostly. #kotlin",
                "@bob how does it compare? Notes here: https://example.org/notes", "Trying the new #kotlin release today"),
                tweets.map { it.text })
        val mentions = database.mentions.get(alice.id).toBlocking().first()
        assertEquals(listOf("@alice lunch at noon?", "@alice Faster builds, mostly. #kotlin"), mentions.map { it.text })
        assertEquals("bob", mentions[0].user.screenName)
    }

    @Test
    fun draftIsSavedLoadedAndDeleted() {
        // add returns the id the draft is looked up by; a lookup by that id gives null once the
        // draft is deleted.
        val id = database.drafts.add(StatusUpdate("half a thought"))
        val draft = database.drafts[id]!!
        assertEquals("half a thought", draft.statusUpdate.text)

        database.drafts.delete(draft)
        assertNull(database.drafts[id])
    }

    @Test
    fun directMessagesFormConversationsWithUnreadCounts() {
        val alice = StandIn.signIn("alice")
        val bob = StandIn.account("bob")
        FenixApp.api.twitterClient(bob).sendMessage(alice.id, "are you there?")
        FenixApp.api.twitterClient(bob).sendMessage(alice.id, "ping")
        FenixApp.api.twitterClient(alice).sendMessage(bob.id, "here")
        FenixApp.api.twitterClient(StandIn.account("carol")).sendMessage(alice.id, "hello from carol")

        // One update reads alice's messages both sent and received: three from others and her own
        // reply.
        MessagesUpdater(FenixApp.api.twitterClient(alice), database.directMessages, database.userStore).update(true)

        val conversations = database.directMessages.getConversations(alice.id).toBlocking().first()
        // carol's conversation has the newest message, so it comes first; only the partner's
        // messages count as unread: 1 from carol and 2 from bob, with alice's reply not counted,
        // for a total of 3.
        assertEquals(listOf("carol" to 1, "bob" to 2), conversations.map { it.lastMessage.user.screenName to it.unreadCount })
        assertEquals("hello from carol", conversations[0].lastMessage.text)
        assertEquals(3, database.directMessages.getUnreadCount(alice.id).toBlocking().first())

        // Marking bob's conversation read leaves only carol's 1.
        database.directMessages.markAllRead(alice.id, bob.id)
        assertEquals(1, database.directMessages.getUnreadCount(alice.id).toBlocking().first())
    }

    @Test
    fun favoriteUsersTimelineHoldsTheirTweets() {
        val alice = StandIn.signIn("alice")
        val carol = FenixApp.api.twitterClient(alice).getUser("carol")
        // carol is stored as a favourite before the update, so the updater fetches her tweets.
        database.favoriteUsers.add(alice.id, User.from(carol))

        FavoriteUsersUpdater(FenixApp.api.twitterClient(alice), database.favoriteUsers, database.userStore, database.filters).update(true)

        val timeline = database.favoriteUsers.getTimeline(alice.id).toBlocking().first()
        assertEquals(listOf("Weekend walk #photo #london", "Morning light over the river #photo"), timeline.map { it.text })
        // The since id kept for carol is the id of her newest stored tweet, timeline[0].
        assertEquals(listOf(carol.id to timeline[0].id), database.favoriteUsers.getSinceIds(alice.id))
    }
}
