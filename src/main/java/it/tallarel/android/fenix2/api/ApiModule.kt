/*
 * Creates TwitterClient instances on demand, either for the current account in Settings or for a
 * given account, always with the Twitter key from Settings; each call returns a new client.
 */
package it.tallarel.android.fenix2.api

import android.content.Context

import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.settings.Settings

class ApiModule(private val context: Context, private val settings: Settings) {

    fun twitterClient() = TwitterClient(settings.currentAccount, settings.twitterKey)

    fun twitterClient(account: Account) = TwitterClient(account, settings.twitterKey)
}
