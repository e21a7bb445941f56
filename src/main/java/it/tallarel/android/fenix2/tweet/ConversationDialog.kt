/*
 * Shows a dialog that lists the users in a conversation, given as screen names in the fragment
 * arguments. newInstance stores those names under "users"; onCreateDialog then fetches the users
 * off the main thread with RxJava, fills a ListView through UserAdapter and opens a profile when a
 * row is tapped. The subscription field links the request to onDestroyView, which cancels it.
 */
package it.tallarel.android.fenix2.tweet

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import android.widget.ViewAnimator

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.user.UserProfileActivity
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.utils.adapter.BindableListAdapter

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

class ConversationDialog : DialogFragment() {

	private var subscription: Subscription? = null

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

		val view = LayoutInflater.from(activity).inflate(R.layout.dialog_base_list, null)
		val list: ListView = view.findViewById(R.id.list)
		val title: TextView = view.findViewById(R.id.title)
		val viewAnimator: ViewAnimator = view.findViewById(R.id.viewAnimator)

		title.text = "People in this conversation"
		title.visible()

		// Missing arguments give an empty array, which is still passed to getUsers.
		val ids: Array<String> = arguments?.getStringArray("users") ?: emptyArray()
		// defer delays the blocking getUsers call until subscribe, so it runs on the io scheduler
		// rather than on the thread building the dialog.
		subscription = Observable.defer { Observable.just(FenixApp.api.twitterClient().getUsers(ids)) }
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe({ users ->
					val adapter = UserAdapter(context, users)
					list.adapter = adapter
					list.setOnItemClickListener { _, _, position, _ ->
						UserProfileActivity.start(requireContext(), adapter.getItem(position))
					}
					// Shows child 1 of the animator only after the adapter is set.
					viewAnimator.displayedChild = 1
				}) {
					Timber.e(it, "Cannot retrieve users in conversation")
					// On failure the dialog is closed instead of staying open with an empty list.
					dismiss()
				}

		return AlertDialog.Builder(requireActivity())
				.setView(view)
				.setNeutralButton("Done", { _, _ -> })
				.create()


	}

	override fun onDestroyView() {
		// Unsubscribing stops a late result or error from reaching list, viewAnimator or dismiss
		// after the view is gone.
		subscription?.unsubscribe()
		subscription = null
		super.onDestroyView()
	}

	private class UserAdapter(context: Context?, data: List<User>) : BindableListAdapter<User>(context, 0, data) {
		override fun bindView(item: User, position: Int, view: View?) {
			// Rows that are not a UserView are left unbound.
			if (view is UserView) {
				view.bindTo(item)
			}
		}

		override fun newView(inflater: LayoutInflater, position: Int, container: ViewGroup?): View {
			return inflater.inflate(R.layout.view_user_suggestion_row, container, false)
		}

	}

	companion object {
		fun newInstance(users: List<String>): ConversationDialog {
			val frag = ConversationDialog()
			val args = Bundle()
			// trimStart removes every leading '@', so "@@name" becomes "name".
			args.putStringArray("users", users.map { it.trimStart('@') }.toTypedArray())
			frag.arguments = args
			return frag
		}
	}
}
