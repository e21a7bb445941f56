/*
 * Text helpers that copy to the clipboard with an optional toast, share plain text through a
 * chooser, abbreviate counts and branch on blank strings.
 */
package it.tallarel.android.fenix2.util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.ShareCompat
import it.tallarel.android.fenix2.R
import it.tallarel.android.utils.extension.shortToast

fun copyToClipboard(context: Context, text: String, showSuccessToast: Boolean = true) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = ClipData.newPlainText(null, text)

    clipboard.setPrimaryClip(clip)

    if (showSuccessToast) context.shortToast(R.string.copied_to_clipboard)
}

@SuppressLint("NewApi")
fun Activity.sharePlainText(text: String, subject: String? = null) {
    val builder = ShareCompat.IntentBuilder.from(this)
            .setType("text/plain")
            .setText(text)
    subject?.let { builder.setSubject(it) }

    // From API 22 the chooser takes an IntentSender, so ShareBroadcastReceiver learns which target
    // was picked, while older versions get a plain chooser without that report.
    if (Build.VERSION.SDK_INT >= 22) {
        val pendingIntent = PendingIntent.getBroadcast(this, 0, Intent(this, ShareBroadcastReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
        val chooser = Intent.createChooser(builder.intent, null, pendingIntent.intentSender)

        startActivity(chooser)
    } else {
        startActivity(builder.createChooserIntent())
    }
}

fun Int.toShortString(): String = when {
    this < 1000 -> this.toString()
    // Keeps one decimal with a K or M suffix: 1234 gives 1.2K and 2500000 gives 2.5M. The default
    // locale picks the separator, and negative values stay unabbreviated.
    this < 1000000 -> String.format("%.1fK", this.toFloat() / 1000.0f)
    else -> String.format("%.1fM", this.toFloat() / 1000000.0f)
}

fun String?.switchOnContent(notEmpty: (String) -> Unit, empty: () -> Unit = {}) {
    // Null, empty and whitespace-only strings all take the empty branch.
    if (this != null && !this.isBlank()) {
        notEmpty(this)
    } else {
        empty()
    }
}
