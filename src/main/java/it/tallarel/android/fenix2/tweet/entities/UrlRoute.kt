/*
 * Opens a tweet link, choosing by the app-wide useChromeCustomTabs setting between a Custom Tab
 * and the generic launchUrl helper. The Custom Tab is tinted with the theme's primary colour and
 * gets a share item, and resolvedUrl is opened in both cases.
 */
package it.tallarel.android.fenix2.tweet.entities

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.tweet.entities.display.UrlEntity
import it.tallarel.android.fenix2.util.getColor as themeColor
import it.tallarel.android.fenix2.util.launchUrl

class UrlRoute(
    private val urlEntity: UrlEntity
) : DisplayEntityRoute() {
    companion object {
        // Browsers that may host the custom tab
        private val supportedBrowsers = listOf(
            "com.android.chrome",
            "com.chrome.beta",
            "com.chrome.dev",
            "org.mozilla.firefox",
            "com.brave.browser"
        )
    }

    override fun run(context: Context) {
        val settings = FenixApp.settings
        if (settings.useChromeCustomTabs) {
            val intent = CustomTabsIntent.Builder()
                .setToolbarColor(themeColor(context, R.attr.colorPrimary))
                .addDefaultShareMenuItem()
                .build()

            val packageName = CustomTabsClient.getPackageName(context, supportedBrowsers)
            // getPackageName returns null when none of the listed browsers supports Custom Tabs;
            // the intent then keeps no package and the system picks a handler.
            packageName?.let {
                intent.intent.setPackage(it)
            }

            intent.launchUrl(context, Uri.parse(urlEntity.resolvedUrl))
        } else {
            context.launchUrl(urlEntity.resolvedUrl)
        }
    }
}
