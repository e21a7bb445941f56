/*
 * Runs the twitter4j OAuth login in two steps that share the request token. getAuthenticationUrl
 * fetches and stores a request token, then emits its authentication URL. Redirects are passed to
 * handleRedirect, which uses that stored token and the verifier to obtain an access token and the
 * user. It then pushes an Account, or an error, into loginObservable. Because loginObservable is a
 * PublishSubject, subscribers must be attached before the redirect is handled, or they miss the
 * result.
 */
package it.tallarel.android.fenix2.api.twitter

import android.net.Uri
import it.tallarel.android.fenix2.data.model.Account
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject
import rx.subjects.Subject
import twitter4j.Twitter
import twitter4j.TwitterFactory
import twitter4j.auth.RequestToken

class TwitterAuthenticator(consumerKey: TwitterConsumerKey) {
    private val twitterClient: Twitter = TwitterFactory().instance
    /**
     * Set by getAuthenticationUrl and read by handleRedirect; it stays null until a URL has been
     * requested.
     */
    private var requestToken: RequestToken? = null
    val loginObservable: Subject<Account, Account> = PublishSubject.create()

    init {
        twitterClient.setOAuthConsumer(consumerKey.key, consumerKey.secret)
    }

    /**
     * No scheduler is applied, so the blocking token request runs on whichever thread subscribes.
     */
    fun getAuthenticationUrl(): Observable<String> = Observable.create {
        requestToken = twitterClient.getOAuthRequestToken(CALLBACK_URL)
        val token = requestToken
        if (token != null) {
            requestToken.let { requestToken -> it.onNext(requestToken!!.authenticationURL) }
        } else {
            it.onError(AuthenticationException("Cannot retrieve authentication URL"))
        }

        it.onCompleted()
    }

    fun handleRedirect(url: String): Boolean {
        val uri = Uri.parse(url)

        // Returns false for any URL outside the callback scheme so the caller can handle it. For
        // callback URLs it always returns true, even when login fails.
        if (uri == null || uri.scheme != CALLBACK_SCHEME) return false

        val oauthVerifier = uri.getQueryParameter("oauth_verifier")
        val denied = uri.getQueryParameter("denied")


        if (oauthVerifier != null) {
            // The exchange runs on IO and its result arrives on the main thread.
            // subscribe(loginObservable) forwards onNext, onCompleted and onError, so one login
            // completes or errors the shared subject.
            Observable.create<Account> {
                val accessToken = twitterClient.getOAuthAccessToken(requestToken, oauthVerifier)
                val user = twitterClient.verifyCredentials()
                if (user != null && accessToken != null) {
                    val account = Account.from(
                            accessToken.token,
                            accessToken.tokenSecret,
                            user)
                    it.onNext(account)
                    it.onCompleted()
                } else {
                    it.onError(AuthenticationException("Cannot retrieve authenticated user"))
                }

            }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(loginObservable)
        } else {
            val exception =
                    if (denied != null) {
                        AuthenticationDeniedException("Access denied")
                    } else {
                        AuthenticationException("Cannot retrieve oauth verifier from callback $url")
                    }
            loginObservable.onError(exception)
        }


        return true
    }

    private companion object {
        const val CALLBACK_SCHEME = "fenix-callback"
        const val CALLBACK_URL = "$CALLBACK_SCHEME:///"
    }

}
