/*
 * Lets the user tick or untick the current account's lists for one user, and passes the
 * memberships before and after editing to a callback set by the caller when save is pressed. On
 * creation it loads the account's lists and the user's memberships on an IO thread. It merges them
 * into one list sorted by name, keeps copies of that list and hands the original to
 * MembershipsAdapter, whose checkboxes then change those same entries. The dialog makes no API
 * call on save.
 */
package it.tallarel.android.fenix2.user

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import android.widget.TextView
import android.widget.ViewAnimator
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.TwitterList
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.utils.extension.addTo
import paperparcel.PaperParcel
import paperparcel.PaperParcelable
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription
import timber.log.Timber
import twitter4j.TwitterException

class ManageUserListsDialog : DialogFragment() {

    companion object {
        /**
         * Returns null for a null user, so no dialog is built without someone to edit; the user
         * goes into the arguments bundle, which onCreateDialog reads back.
         */
        fun newInstance(user: User?): ManageUserListsDialog? {
            user?.let {
                val dialog = ManageUserListsDialog()
                val bundle = Bundle()
                bundle.putParcelable("user", user)
                dialog.arguments = bundle
                return dialog
            }
            return null
        }
    }

    private val currentAccount: Account = FenixApp.settings.currentAccount
    val client: TwitterClient = FenixApp.api.twitterClient()
    private var user: User? = null
    private val subscriptions: CompositeSubscription = CompositeSubscription()

    /**
     * Invoked by save with the user, the copies taken at load time and the adapter's edited
     * entries; both lists are null if loading has not finished.
     */
    var onSave: ((User?, List<ListMembership>?, List<ListMembership>?) -> Unit)? = null

    private var adapter: MembershipsAdapter? = null
    /**
     * Copies of the loaded entries, kept apart because the adapter flips isMember on the
     * originals.
     */
    private var oldMemberships: List<ListMembership>? = null

    @PaperParcel
    data class ListMembership(val list: TwitterList, var isMember: Boolean) : PaperParcelable {
        companion object {
            @JvmField
            val CREATOR = PaperParcelManageUserListsDialog_ListMembership.CREATOR
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(activity)
        val view = inflater.inflate(R.layout.dialog_manage_user_lists, null)
        user = arguments?.getParcelable("user")
        val listView = view.findViewById<ListView>(R.id.list)
        val titleView = view.findViewById<TextView>(R.id.title)
        val animator = view.findViewById<ViewAnimator>(R.id.contentAnimator)
        titleView.text = "@${user?.screenName}"

        // A read-only local, so the lambdas below capture a stable value instead of the mutable
        // property.
        val user = user

        user?.let {
            // defer delays getAccountLists until subscription, so with subscribeOn it runs on the
            // IO thread rather than on the main thread here; the map below runs there too.
            val sub = Observable.defer { Observable.just(getAccountLists()) }
                    .subscribeOn(Schedulers.io())
                    .map { lists ->
                        val memberOf = client.getUserListsMembership(user)
                        // Lists the user belongs to become members, then the remaining account
                        // lists non-members; e.g. account lists [A, B, C] with the user in [B]
                        // give B true, A and C false, sorted A, B, C.
                        val memberships =
                                memberOf.map { ListMembership(list = it, isMember = true) } +
                                        lists.filterNot { memberOf.contains(it) }.map { ListMembership(list = it, isMember = false) }

                        return@map memberships.sortedBy { it.list.name }
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        oldMemberships = it.map { it.copy() }
                        adapter = MembershipsAdapter(requireActivity(), it)
                        listView.adapter = adapter
                        // Switches to the animator's second child only once the entries are bound.
                        animator.displayedChild = 1
                    }, {
                        // On failure only a log entry is written; the animator keeps its first
                        // child and save then passes null lists.
                        Timber.e(it, "Cannot retrieve user list memberships")
                    })

            sub.addTo(subscriptions)
        }
        return AlertDialog.Builder(requireContext())
                .setPositiveButton(R.string.save) { dialog, which -> save() }
                .setNegativeButton(R.string.cancel) { dialog, which -> }
                .setView(view)
                .create()
    }

    // Refreshes the stored lists from the API, falling back to the stored ones when the request fails.
    private fun getAccountLists(): List<TwitterList> {
        val dao = FenixApp.database.twitterLists
        var lists: List<TwitterList>
        try {
            lists = client.getLists()
            // Deletion and insertion share one transaction, which is marked successful only after
            // both have run.
            dao.newTransaction().use {
                dao.deleteAll(currentAccount.id)
                dao.add(lists)
                it.markSuccessful()
            }
        } catch (te: TwitterException) {
            Timber.w(te, "Cannot retrieve account lists")
            lists = dao.getImmediate(currentAccount.id)
        }

        // Applies to both the fresh and the stored lists, so only lists of the current account are
        // returned.
        return lists.filter { it.accountId == currentAccount.id }
    }

    private fun save() {
        onSave?.invoke(user, oldMemberships, adapter?.items)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels a pending load so a late result does not touch this dialog's views.
        subscriptions.unsubscribe()
    }
}
