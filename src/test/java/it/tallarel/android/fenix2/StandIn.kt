package it.tallarel.android.fenix2

import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import androidx.work.impl.WorkManagerImpl
import it.tallarel.android.fenix2.columns.updater.ColumnUpdater
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.login.LoginActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.twitter.StandInServer
import twitter4j.TwitterFactory
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * The Twitter API stand-in (stubs/server), one per test JVM: twitter4j reads its settings once.
 */
object StandIn {
    /**
     * Relative, so the tests must run from the project directory.
     */
    private val seed = File("stubs/server/seed.json")

    /** Also points the app's calls to the other hosts (link cards, GIFs, Flickr...) at it, by JVM settings. */
    val server: StandInServer by lazy { StandInServer.start(0, seed).apply { useForTwitter4j(); outsideHosts().useForApp() } }

    /**
     * Fresh seeded state. Also creates the manifest's content providers (WorkManager's initializer
     * among them), which Android creates as the app starts and Robolectric only on first use; the
     * WorkManager they set up lives on through the tests of one JVM.
     */
    fun reset(): StandInServer {
        val app = RuntimeEnvironment.getApplication()
        // Only once per JVM, since WorkManager then stays set up.
        if (WorkManagerImpl.getInstance() == null) {
            app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.forEach {
                // Acquiring a client creates the provider; it is closed at once.
                app.contentResolver.acquireContentProviderClient(it.authority)?.close()
            }
        }
        // The seed is loaded again, so each reset starts from the same state.
        return server.apply { reset(seed) }
    }

    /** The account of a seeded user, built from its tokens as sign-in builds it. */
    fun account(screenName: String): Account {
        val (token, secret) = server.accessToken(screenName)
        val twitter = TwitterFactory().instance.apply {
            setOAuthConsumer(FenixApp.settings.twitterKey.key, FenixApp.settings.twitterKey.secret)
            oAuthAccessToken = twitter4j.auth.AccessToken(token, secret)
        }
        return Account.from(token, secret, twitter.verifyCredentials())
    }

    /** Stores the account of a seeded user with its default columns and makes it current. */
    fun signIn(screenName: String): Account = account(screenName).also {
        FenixApp.database.accountStore.add(it)
        // Stored before the columns, which belong to its id.
        FenixApp.database.columnStore.initDefaultColumns(it.id)
        // Made current last, once the account and its columns are stored.
        FenixApp.settings.currentAccountId = it.id
    }

    /** Runs the main looper until the condition holds (work on Schedulers.io posts back to it). */
    fun idleUntil(condition: () -> Boolean) {
        // 500 rounds of one idle and a 10 ms pause, about five seconds plus idle time, before
        // failing.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            // Checked after each idle, so a condition that always holds runs the looper once.
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * Signs in through LoginActivity as a user would: its WebView is given the authorisation page,
     * the user (or a refusal) answers there, and the page's redirect to the callback reaches the
     * WebView's client, as Android hands it over. A WebView loads nothing under Robolectric, so the
     * page is fetched here.
     */
    fun signInThroughLoginActivity(screenName: String, deny: Boolean = false): ActivityController<LoginActivity> {
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val webView = controller.get().findViewById<WebView>(R.id.webView)
        // Waits until LoginActivity has given the WebView the authorisation page.
        idleUntil { shadowOf(webView).lastLoadedUrl != null }
        // The loaded URL already has a query, so the answer is appended with an ampersand.
        val page = URL(shadowOf(webView).lastLoadedUrl + "&screen_name=$screenName" + if (deny) "&deny=1" else "")
        // Not followed, so the callback URL is read from the Location header instead of being
        // fetched.
        val connection = (page.openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }
        val callback = connection.getHeaderField("Location")
        connection.disconnect()
        // Handed to the WebView's client as a redirect on a device would be.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, callback)
        // After a refusal the activity need not finish, so there is nothing to wait for.
        idleUntil { deny || controller.get().isFinishing }
        return controller
    }

    /** The account's Timeline column, brought up to date from the stand-in as a refresh does. */
    fun updateTimeline(account: Account): Column =
            FenixApp.database.columnStore.getImmediate(account.id).first { it.type == Column.Type.TIMELINE }.also {
                ColumnUpdater.create(it, FenixApp.api.twitterClient(account), FenixApp.database.tweetStore,
                        FenixApp.database.userStore, FenixApp.database.filters).update(true)
            }
}
