/*
 * Shows a rating prompt. "Rate Fenix" opens the app's store page and then, like Cancel, sets
 * showRateDialog to false. "Later" only closes the dialog and leaves that setting unchanged.
 */
package it.tallarel.android.fenix2.columns

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R

class RateDialog : DialogFragment() {

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    // The view is inflated with no parent because the dialog window does not exist yet; the
    // annotations silence the lint warning about that.
    @Suppress("DEPRECATION")
    @SuppressLint("InflateParams")
    val view = requireActivity().layoutInflater.inflate(R.layout.dialog_rate_app, null)

    val dialog = AlertDialog.Builder(requireActivity())
        .setView(view)
        .setPositiveButton("Rate Fenix") { _, _ ->
          try {
            // The market: scheme is tried first, and if no activity can handle it the web store
            // URL with the same package name is opened instead.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context?.packageName)))
          } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context?.packageName)))
          }
          // This runs after whichever link succeeded, so the setting is cleared on both the market
          // path and the web path.
          FenixApp.settings.showRateDialog = false
        }
        .setNegativeButton("Cancel") { _, _ ->
          FenixApp.settings.showRateDialog = false
        }
        .setNeutralButton("Later") { _, _ -> }
        .create()
    return dialog
  }
}
