/*
 * Shows a dialog listing the stored accounts so the user can pick one to act on a tweet.
 * newInstance puts the tweet and a title string resource into the fragment arguments.
 * onCreateDialog reads them back and fills the list through AccountsAdapter. A row click passes
 * the chosen account and the tweet to the callback set with setOnAccountSelected, then dismisses.
 */
package it.tallarel.android.fenix2.tweet

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.ViewAnimator

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.bumptech.glide.Glide

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.utils.adapter.BindableListAdapter

class AccountActionChooser : DialogFragment() {

    private var onAccountSelected: (Account, Tweet) -> Unit = { _, _ -> TODO() }

    fun setOnAccountSelected(onAccountSelected: (Account, Tweet) -> Unit) {
        this.onAccountSelected = onAccountSelected
    }

    companion object {
        fun newInstance(title: Int, tweet: Tweet) : AccountActionChooser {
            val chooser = AccountActionChooser()
            val bundle = Bundle().apply {
                putParcelable("tweet", tweet)
                putInt("title", title)
            }

            chooser.arguments = bundle
            return chooser
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val inflater = LayoutInflater.from(activity)
        val contentView = inflater.inflate(R.layout.dialog_base_list, null)
        val list = contentView.findViewById<ListView>(R.id.list)
        val title = contentView.findViewById<TextView>(R.id.title)
        val animator = contentView.findViewById<ViewAnimator>(R.id.viewAnimator)

        // Both arguments are required; without newInstance these non-null assertions throw.
        val titleId = arguments!!.getInt("title")
        val tweet = arguments!!.getParcelable<Tweet>("tweet")!!
        // A null result from the store yields an empty list, so the dialog opens with no rows.
        val accounts = FenixApp.database.accountStore.getImmediate() ?: emptyList()

        title.text = getString(titleId)
        visible(title)



        list.adapter = AccountsAdapter(requireContext(), accounts)
        // Position indexes the same list given to the adapter, so the clicked row and the account
        // match.
        list.setOnItemClickListener { _, view, position, l ->
            val account = accounts[position]
            onAccountSelected(account, tweet)
            dismiss()
        }

        // Shows the ViewAnimator's second child (index 1).
        animator.displayedChild = 1

        // The negative button's empty handler adds no action; the button still closes the dialog.
        return AlertDialog.Builder(requireContext())
            .setView(contentView)
            .setNegativeButton(R.string.cancel) { _, _ ->

            }
            .create()
    }

    /**
     * Binds each Account to an account_spinner_row: profile image loaded with Glide, name, and
     * screen name prefixed with @.
     */
    private class AccountsAdapter(context: Context, items: List<Account>) : BindableListAdapter<Account>(context, R.layout.account_spinner_row, items){
        override fun newView(inflater: LayoutInflater, position: Int, container: ViewGroup): View {
            val view = inflater.inflate(R.layout.account_spinner_row, container, false)

            return view
        }

        override fun bindView(item: Account, position: Int, view: View) {

            val profileImage = view.findViewById<ImageView>(R.id.profileImage)
            val username = view.findViewById<TextView>(R.id.username)
            val userScreenName = view.findViewById<TextView>(R.id.userScreenName)

            Glide.with(context).load(item.profileImageUrl).into(profileImage)
            username.text = item.name
            userScreenName.text = "@${item.screenName}"
        }

        /**
         * Row ids are the account ids.
         */
        override fun getItemId(position: Int): Long {
            return getItem(position).id
        }
    }
}
