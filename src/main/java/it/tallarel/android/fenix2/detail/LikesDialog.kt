/*
 * Shows a tweet's likers inside an alert dialog. newInstance stores the tweet id in the fragment
 * arguments, and onCreateDialog hands the id to the LikesView, which loads users once it is
 * attached.
 */
package it.tallarel.android.fenix2.detail

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import it.tallarel.android.fenix2.R

class LikesDialog : DialogFragment() {

    companion object {
        fun newInstance(tweetId: Long): LikesDialog {
            val fragment = LikesDialog()
            val args = Bundle()
            args.putLong("id", tweetId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(activity)
        val view = inflater.inflate(R.layout.dialog_likes, null)
        // With no arguments or no stored key the id becomes -1. That value is still set, because
        // LikesView skips loading only when the id is null.
        val tweetId = arguments?.getLong("id", -1) ?: -1
        val likesView = view?.findViewById<LikesView>(R.id.likes)
        likesView?.tweetId = tweetId
        return AlertDialog.Builder(requireContext())
                .setView(view)
                .setNeutralButton("Done") { _, _ ->}
                .create()
    }

}
