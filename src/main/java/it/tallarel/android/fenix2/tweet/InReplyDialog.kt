/*
 * Shows a dialog listing who a reply goes to and lets the user uncheck recipients to exclude them.
 * newInstance packs three things into the arguments: the main recipient, the other screen names
 * and the already-excluded users. onCreateDialog reads them back and shows the main recipient. If
 * other names exist, it loads their users on an IO thread and fills the list on the main thread.
 * Each row's checkbox edits the adapter's excluded set, and onDismiss hands that set to the
 * listener given through setExcludeRecipients.
 */
package it.tallarel.android.fenix2.tweet

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.utils.adapter.BindableListAdapter

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

class InReplyDialog : DialogFragment() {

    /**
     * Assigned only when the user lookup succeeds; it stays uninitialized when there are no other
     * recipients or the lookup fails, which onDismiss checks before reading it.
     */
    private lateinit var adapter: UserAdapter
    /**
     * Receives the final excluded users when the dialog closes; when it is null, the result is
     * dropped.
     */
    private var excludeRecipients: ((List<User>) -> Unit)? = null

    fun setExcludeRecipients(listener: ((List<User>) -> Unit)?) {
        excludeRecipients = listener
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val rootView = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_in_reply, null)

        val mainRecipientView = rootView.findViewById<UserView>(R.id.mainRecipient)
        val recipientsList = rootView.findViewById<ListView>(R.id.list)

        val title = rootView.findViewById<TextView>(R.id.title)
        title.text = getString(R.string.replying_to)
        title.visible()

        // The dialog must come from newInstance: a missing arguments bundle, main recipient or
        // excluded array throws here. The other-recipients array may be absent, which happens when
        // newInstance got null.
        val mainRecipient = arguments!!.getParcelable<User>(KEY_MAIN_RECIPIENT)!!
        val othersIds = arguments!!.getStringArray(KEY_OTHER_RECIPIENTS)
        val excludedUsers = arguments!!.getParcelableArray(KEY_EXCLUDED_RECIPIENTS)!!.map { it as User }

        mainRecipientView.bindTo(mainRecipient)
        if (!othersIds.isNullOrEmpty()) {
            // defer postpones the getUsers call until subscription, so the request runs on the IO
            // scheduler rather than on the calling thread. The result is delivered on the main
            // thread so the list view can be touched.
            Observable.defer { Observable.just(FenixApp.api.twitterClient().getUsers(othersIds)) }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { users: List<User> ->
                            adapter = UserAdapter(context, users, excludedUsers)
                            recipientsList.adapter = adapter
                        },
                        { t: Throwable ->
                            Timber.e(t, "Cannot retrieve users in conversation")
                            // A failed lookup closes the dialog through onDismiss with no adapter,
                            // so the callback receives an empty list.
                            dismiss()
                        }
                    )
        }
        // The Save button has no action of its own; clicking it dismisses the dialog, and
        // onDismiss reports the choices.
        return AlertDialog.Builder(requireContext())
                .setView(rootView)
                .setNeutralButton(R.string.save) { _, _ -> /* just dismiss() */ }
                .create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Reports a copy of the excluded set. If the list never loaded, an empty list is passed,
        // not the excluded users from the arguments.
        excludeRecipients?.invoke((if (::adapter.isInitialized) adapter.excludedUsers.toList() else emptyList()))
        super.onDismiss(dialog)
    }

    private class UserAdapter(context: Context?,
                              items: List<User>,
                              excluded: List<User>
    ) : BindableListAdapter<User>(context, 0, items) {

        /**
         * Starts from the excluded users passed in and is changed by the checkbox listener;
         * lookups into it are done by id.
         */
        val excludedUsers: MutableSet<User> = excluded.toMutableSet()

        override fun bindView(item: User, position: Int, view: View) {
            val userView = view.findViewById<UserView>(R.id.user)
            userView.bindTo(item)

            val checkbox = view.findViewById<CheckBox>(R.id.checkbox)
            // The tag must be set before isChecked, because changing isChecked fires the shared
            // listener, which reads the tag to know which user the row belongs to.
            checkbox.tag = item
            // Checked means included: a row is checked unless some excluded user has the same id.
            checkbox.isChecked = !excludedUsers.map { it.id }.contains(item.id)
        }

        override fun newView(inflater: LayoutInflater,
                             position: Int,
                             container: ViewGroup?
        ): View {
            val v = inflater.inflate(R.layout.view_user_in_reply_row, container, false)
            // One listener instance serves every row; when a row is reused, bindView retargets it
            // by replacing the tag.
            v.findViewById<CheckBox>(R.id.checkbox).setOnCheckedChangeListener(listener)
            return v
        }

        private val listener = CompoundButton.OnCheckedChangeListener { checkbox: CompoundButton, isChecked: Boolean ->
            val user = checkbox.tag as User
            if (isChecked) {
                // Removes by id rather than by equality, so an excluded entry from the arguments
                // is dropped even when it is a different User instance.
                excludedUsers.removeAll { it.id == user.id }
            } else {
                excludedUsers.add(user)
            }
        }
    }

    companion object {

        private const val KEY_MAIN_RECIPIENT = "mainRecipient"
        private const val KEY_OTHER_RECIPIENTS = "others"
        private const val KEY_EXCLUDED_RECIPIENTS = "excluded"

        fun newInstance(mainRecipient: User,
                        others: List<String>?,
                        excluded: List<User>
        ): InReplyDialog {
            val dialog = InReplyDialog()

            bundleOf(KEY_MAIN_RECIPIENT to mainRecipient,
                    KEY_EXCLUDED_RECIPIENTS to excluded.toTypedArray())
                    .also {
                        if (others != null) {
                            // Leading '@' characters are stripped, e.g. "@abc" becomes "abc". When
                            // others is null the key is left out, and the dialog performs no
                            // lookup.
                            it.putStringArray(
                                KEY_OTHER_RECIPIENTS,
                                  others.map { screenName: String ->
                                      screenName.trimStart('@')
                                  }.toTypedArray()
                            )
                        }
                    }
                    .let { dialog.arguments = it }
            return dialog
        }
    }
}
