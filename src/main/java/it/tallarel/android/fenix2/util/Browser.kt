package it.tallarel.android.fenix2.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import timber.log.Timber

/**
 * Opens the URL in whatever app handles it; when none does, nothing happens.
 */
fun Context.launchUrl(url: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    // Started from a non-activity context the intent needs its own task.
    if (this !is Activity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    try {
        // Only ActivityNotFoundException is caught; any other failure from startActivity reaches
        // the caller.
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Timber.w(e, "No app can open $url")
    }
}

/**
 * The same with the context as an argument; a null context opens nothing.
 */
@JvmName("launchUrlWith")
fun launchUrl(context: Context?, url: String) {
    context?.launchUrl(url)
}
