/*
 * Runs as a notification listener that, when the interceptNotifications setting is on, removes
 * Twitter notifications and starts ActivityPushSync instead. Posted notifications from the
 * com.twitter.android package, or with a tag containing mobile.twitter.com, are logged, trigger
 * the sync and are cancelled by key.
 */
package it.tallarel.android.fenix2.notifications

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.sync.ActivityPushSync

import timber.log.Timber

class NotificationThief : NotificationListenerService() {

    private fun interceptFromApp(notification: StatusBarNotification) {
        // "android.text" is the key behind Notification.EXTRA_TEXT.
        Timber.d("Intercepting app notification: ${notification.notification.extras.getString("android.text")}")
        ActivityPushSync.start(applicationContext)
        cancelNotification(notification.key)
    }

    private fun interceptFromWeb(notification: StatusBarNotification) {
        Timber.d("Intercepting web notification: ${notification.tag}")
        ActivityPushSync.start(applicationContext)
        cancelNotification(notification.key)
    }

    override fun onNotificationPosted(notification: StatusBarNotification?) {
        if (FenixApp.settings.interceptNotifications && notification != null) {
            if (notification.packageName == "com.twitter.android") {
                interceptFromApp(notification)
            } else if (notification.tag != null) {
                if (notification.tag.contains("mobile.twitter.com")) {
                    interceptFromWeb(notification)
                }
            }
        }
    }
}
