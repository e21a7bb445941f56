/*
 * Runs the app's two background jobs by hand under Robolectric. The first is the settings sync,
 * scheduled through JobScheduler: the test changes alice's profile and blocks carol through the
 * client, runs the job until it finishes, and checks that the local account and user stores picked
 * up the changes. The second is the media preload, run as a JobIntentService: the test fetches the
 * timeline, sets preloading to ALWAYS, calls onHandleWork directly and checks what the timeline
 * column records as last preloaded.
 */
package it.tallarel.android.fenix2.sync

import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.StandIn
import it.tallarel.android.fenix2.settings.PreloadMediaSetting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The jobs the system starts for the app: the settings sync and the media preload, for alice.
 */
@RunWith(RobolectricTestRunner::class)
class BackgroundServicesTest {

    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandIn.reset()
    }

    @Test
    fun settingsSyncStoresTheChangesMadeOnTheStandIn() {
        val alice = StandIn.signIn("alice")
        val onTheWeb = FenixApp.api.twitterClient(alice)
        // The profile and block changes are made only through the client, so the local stores can
        // learn of them only from the sync.
        val carol = onTheWeb.getUser("carol")
        onTheWeb.updateProfile("Alice R.", "Reads everything. #kotlin", "Rome, Italy", "https://example.org/alice")
        onTheWeb.toggleBlock(carol.id, true)

        // Scheduling must leave exactly one pending job for this service; the single below fails
        // otherwise.
        SettingsSyncScheduler.schedule(app)
        (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs
                .single { it.service.className == SettingsSyncScheduler::class.java.name }
        val service = Robolectric.setupService(SettingsSyncScheduler::class.java)
        // true means the job carries on in the background, and its end is marked by jobFinished.
        assertTrue(service.onStartJob(null))
        // Waits for jobFinished before the stores are read.
        StandIn.idleUntil { shadowOf(service).isJobFinished }

        // single also checks that alice's is the only stored account.
        assertEquals("Alice R.", FenixApp.database.accountStore.getImmediate().single().name)
        assertTrue(FenixApp.database.userStore.isBlocked(alice.id, carol.id))
    }

    @Test
    fun preloadAlwaysFetchesTheMediaOfAllNewTweets() {
        val alice = StandIn.signIn("alice")
        val timeline = StandIn.updateTimeline(alice)
        FenixApp.settings.preloadMedia = PreloadMediaSetting.ALWAYS
        // Run as JobIntentService runs the work that start enqueues.
        val service = Robolectric.setupService(PreloadMediaService::class.java)
        // onHandleWork is called through reflection, with an empty Intent.
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onHandleWork", ClassParameter.from(Intent::class.java, Intent()))

        // Each tweet's avatar and media are handed to Glide's downloads, then its id is recorded.
        val tweets = FenixApp.database.tweetStore.get(timeline).toBlocking().first()
        // The column's lastPreloaded must equal the id of the first tweet the store lists for that
        // column.
        assertEquals(tweets.first().id, FenixApp.database.columnStore.getImmediate(alice.id).first { it.id == timeline.id }.lastPreloaded)
    }
}
