package it.tallarel.android.fenix2

import it.tallarel.android.fenix2.data.model.Account
import standin.twitter.StandInServer
import twitter4j.TwitterFactory
import java.io.File

/**
 * The Twitter API stand-in (stubs/server), one per test JVM: twitter4j reads its settings once.
 */
object StandIn {
    private val seed = File("stubs/server/seed.json")

    val server: StandInServer by lazy { StandInServer.start(0, seed).apply { useForTwitter4j() } }

    /** Fresh seeded state. */
    fun reset(): StandInServer = server.apply { reset(seed) }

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
        FenixApp.database.columnStore.initDefaultColumns(it.id)
        FenixApp.settings.currentAccountId = it.id
    }
}
