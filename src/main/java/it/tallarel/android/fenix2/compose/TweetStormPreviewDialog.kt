/*
 * Shows the chunks of a tweet chain in a dialog and lets the user either send them or go back to
 * editing. create stores the chunks in the fragment arguments under the "segments" key.
 * onCreateDialog reads them back and gives them to TweetStormAdapter, which puts each chunk in its
 * own row. What "send" does comes from a callback that the caller passes in through
 * setSendTweetChain.
 */
package it.tallarel.android.fenix2.compose

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import it.tallarel.android.fenix2.R
import it.tallarel.android.utils.adapter.BindableListAdapter

class TweetStormPreviewDialog : DialogFragment() {

    /**
     * This callback is kept only in this field, not in the arguments. While it is null, pressing
     * send just closes the dialog.
     */
    private var sendTweetChain : (() -> Unit)? = null

    fun setSendTweetChain(sendTweetChain: () -> Unit) {
        this.sendTweetChain = sendTweetChain
    }

    companion object {
        fun create(tweetSegments : List<String>) : TweetStormPreviewDialog {
            val fragment = TweetStormPreviewDialog()
            val args = Bundle()
            args.putStringArray("segments", tweetSegments.toTypedArray())
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view : View = LayoutInflater.from(activity).inflate(R.layout.dialog_tweet_storm_preview, null)
        val listView = view.findViewById(R.id.list) as ListView

        // If the arguments are missing, this gives an empty array, so the list shows no rows
        // instead of failing.
        val tweetSegments = arguments?.getStringArray("segments") ?: emptyArray()
        listView.adapter = TweetStormAdapter(requireContext(), tweetSegments)

        // The edit button's handler is empty, so pressing it only closes the dialog.
        return AlertDialog.Builder(requireContext())
                .setView(view)
                .setPositiveButton(R.string.send) {d,_ ->
                    sendTweetChain?.invoke()
                }
                .setNegativeButton(R.string.edit) { _,_ ->

                }
                .create()
    }


    class TweetStormAdapter(context: Context, items: Array<String>)
        : BindableListAdapter<String>(context, R.layout.item_tweet_storm_preview, items) {
        /**
         * The row view is cast straight to TextView, so the root of item_tweet_storm_preview has
         * to be a TextView.
         */
        override fun bindView(currentItem: String?, position: Int, view: View?) {
            (view as TextView).text = currentItem
        }

        override fun newView(inflater: LayoutInflater, position: Int, container: ViewGroup?): View {
            return inflater.inflate(R.layout.item_tweet_storm_preview, container, false)
        }

    }
}
