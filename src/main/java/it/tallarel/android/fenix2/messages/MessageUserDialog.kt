/*
 * A dialog for choosing a user to message. It has a search field and a list of users. A blank
 * query lists the current account's followers from the local store. Any other text triggers a
 * remote user search, and if that search fails the followers are shown instead. Tapping a user
 * opens ConversationDetailActivity with the text passed to create, then dismisses the dialog. The
 * text-change subscription lives in a CompositeSubscription that onDestroy unsubscribes.
 */
package it.tallarel.android.fenix2.messages

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding.widget.RxTextView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.tweet.UserView
import it.tallarel.android.fenix2.util.MutableListAdapter
import it.tallarel.android.utils.extension.addTo
import rx.Observable
import rx.subscriptions.CompositeSubscription
import timber.log.Timber
import twitter4j.TwitterException
import java.util.concurrent.TimeUnit
import rx.android.schedulers.AndroidSchedulers

class MessageUserDialog: DialogFragment() {

    companion object {
        fun create(message: String) = MessageUserDialog().apply {
            arguments = Bundle().apply {
                putString("message", message)
            }
        }
    }
    private val twitterClient = FenixApp.api.twitterClient()
    /**
     * Holds the search subscription so onDestroy can stop it.
     */
    private val subscriptions = CompositeSubscription()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_message_user, null)
        val query = contentView.findViewById<EditText>(R.id.query)
        val list = contentView.findViewById<RecyclerView>(R.id.list)
        val adapter = UserAdapter()
        adapter.setOnItemClick { user, _ ->
            val message = arguments?.getString("message")
            ConversationDetailActivity.start(requireContext(), user, message)
            dismiss()
        }
        list.adapter = adapter
        list.layoutManager = LinearLayoutManager(activity)

        // Used both for blank queries and as the fallback when a search fails.
        val followers = FenixApp.database.userStore.getFollowers(FenixApp.settings.currentAccount.id)
        // RxBinding emits the field's current text on subscribe, so the empty field shows the
        // followers once the debounce has passed.
        val sub = RxTextView.textChanges(query)
                .debounce(400, TimeUnit.MILLISECONDS)
                .flatMap { query ->
                    Timber.d("Searching $query")
                    if (query.isBlank()) {
                        followers
                    } else try {
                        // searchUsers is called synchronously here, on the thread debounce emits
                        // on rather than the main thread, and its list is wrapped in a single-item
                        // Observable.
                        Observable.just(twitterClient.searchUsers(query.toString()))
                    } catch (e: TwitterException) {
                        Timber.w(e, "Cannot search users $query")
                        followers
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Replaces the whole list with the latest result.
                    adapter.set(it)
                }
        sub.addTo(subscriptions)

        return AlertDialog.Builder(activity)
                .setView(contentView)
                .create()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops further searches and adapter updates once the fragment is destroyed.
        subscriptions.unsubscribe()
    }

    private class UserAdapter : MutableListAdapter<User, UserAdapter.ViewHolder>() {
        class ViewHolder(view: View) : MutableListAdapter.ViewHolder<User>(view) {
            /**
             * view_user_suggestion_row must have a UserView as its root for this cast to succeed.
             */
            private val userView = view as UserView
            override fun bindTo(value: User) {
                userView.bindTo(value)
            }
        }

        override fun rowLayout(viewType: Int) = R.layout.view_user_suggestion_row

        override fun onCreateViewHolder(view: View, parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(view)
        }
    }
}
