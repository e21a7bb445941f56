/*
 * Drives sign-in through a web view. onCreate subscribes to the authenticator's login stream
 * first, then fetches the authorisation URL on the io scheduler and loads it on the main thread.
 * Every navigation inside the page is offered to the authenticator before the web view follows it.
 * A login emission goes to onLogin, and a failure from either stream goes to showError, which
 * swaps the web view for a message. Both subscriptions are kept in one list so onDestroy can drop
 * them together.
 */
package it.tallarel.android.fenix2.login

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.api.twitter.AuthenticationDeniedException
import it.tallarel.android.fenix2.api.twitter.TwitterAuthenticator
import it.tallarel.android.fenix2.columns.MainActivity
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.util.applyCurrentTheme
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.visible
import kotlinx.android.synthetic.main.activity_login.*
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * Adds an account: shows Twitter's authorisation page, hands the callback to the authenticator,
 * then stores the account with its default columns and notification channel and makes it current.
 */
class LoginActivity : AppCompatActivity() {

    private val authenticator = TwitterAuthenticator(FenixApp.settings.twitterKey)
    private val subscriptions = mutableListOf<Subscription>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate and setContentView so the window and the inflated layout
        // use the chosen theme.
        applyCurrentTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        webView.webViewClient = object : WebViewClient() {
            @Suppress("OverridingDeprecatedMember")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                    authenticator.handleRedirect(url)
        }

        // Subscribed before the authorisation URL is requested, so a login caused by the page
        // loaded below always finds a listener.
        subscriptions += authenticator.loginObservable.subscribe(::onLogin, ::showError)
        subscriptions += authenticator.getAuthenticationUrl()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ webView.loadUrl(it) }, ::showError)
    }

    override fun onDestroy() {
        subscriptions.forEach { it.unsubscribe() }
        super.onDestroy()
    }

    private fun onLogin(account: Account) {
        with(FenixApp.database) {
            // The account is stored before its default columns are created for its id, and it
            // becomes the current account only after its data and channels exist.
            accountStore.add(account)
            columnStore.initDefaultColumns(account.id)
        }
        FenixApp.notifications.setupChannels(account)
        FenixApp.settings.currentAccountId = account.id

        // The two flags start the main screen in a fresh task and clear the old one, so Back from
        // there does not lead back to sign-in.
        startActivity(Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    private fun showError(error: Throwable) {
        Timber.e(error, "Sign-in failed")
        webView.gone()
        loginError.visible()
        // A denial gets its own message; every other failure shows the generic one.
        loginError.setText(if (error is AuthenticationDeniedException) R.string.login_denied else R.string.login_failed)
    }
}
