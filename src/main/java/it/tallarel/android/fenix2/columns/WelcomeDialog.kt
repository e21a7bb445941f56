/*
 * A welcome dialog built from dialog_welcome. "Follow Fenix" starts FollowDevAccountsService,
 * which makes its Twitter call in the background, and "Not now" only closes the dialog.
 */
package it.tallarel.android.fenix2.columns

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import it.tallarel.android.fenix2.R

class WelcomeDialog : DialogFragment() {

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    @Suppress("DEPRECATION")
    @SuppressLint("InflateParams")
    val view = requireActivity().layoutInflater.inflate(R.layout.dialog_welcome, null)
    val dialog = AlertDialog.Builder(requireActivity())
        .setView(view)
        .setPositiveButton("Follow Fenix") { _, _ ->
          activity?.startService(Intent(activity, FollowDevAccountsService::class.java))
        }
        .setNeutralButton("Not now") { _, _ -> }
        .create()
    return dialog
  }
}
