/*
 * Shows a dialog for picking a Twitter user. As the user types, the query is searched on Twitter;
 * when the query is blank or the search fails, the account's stored followers are shown instead.
 * Clicking a row passes that user to onUserSelected and closes the dialog. The text-change
 * subscription is held in a CompositeSubscription and released in onDestroy.
 */
package it.tallarel.android.fenix2.columns.edit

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
import com.jakewharton.rxbinding.widget.textChanges
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.tweet.UserView
import it.tallarel.android.fenix2.util.MutableListAdapter
import it.tallarel.android.utils.extension.addTo
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.CompositeSubscription
import timber.log.Timber
import twitter4j.TwitterException

class SearchUserDialog : DialogFragment() {

  private val twitterClient = FenixApp.api.twitterClient()
  private val subscriptions = CompositeSubscription()
  var onUserSelected: ((User) -> Unit) = { TODO() }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val view = LayoutInflater.from(activity)
        .inflate(R.layout.dialog_search_user, null)
    val query = view.findViewById<EditText>(R.id.query)
    val list = view.findViewById<RecyclerView>(R.id.list)

    val adapter = UserAdapter()
    adapter.setOnItemClick { item, _ ->
      onUserSelected(item)
      dismiss()
    }
    list.adapter = adapter
    list.layoutManager = LinearLayoutManager(activity)

    val account = FenixApp.settings.currentAccount
    // This followers stream is fetched once and reused as the fallback for every blank or failed
    // query.
    val followers = FenixApp.database.userStore.getFollowers(account.id)

    // RxBinding emits the current text on subscribe, so the empty field fills the list with
    // followers. After that, only text left unchanged for 400 ms starts a search.
    query.textChanges()
        .debounce(400, TimeUnit.MILLISECONDS)
        .flatMap {
          Timber.d("Searching $it")
          if (!it.isBlank()) {
            // searchUsers is a blocking call. It runs on the thread debounce emits on, not on the
            // main thread.
            try {
              val users = twitterClient.searchUsers(it.toString())
              Observable.just(users)
            } catch (e: TwitterException) {
              Timber.w(e, "Cannot search users $it")
              followers
            }
          } else followers
        }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe {
          adapter.set(it)
        }
        .addTo(subscriptions)
    return AlertDialog.Builder(activity)
        .setView(view)
        .create()
  }

  override fun onDestroy() {
    super.onDestroy()
    // Cancels any pending debounce or search so its result no longer reaches the adapter.
    subscriptions.unsubscribe()
  }

  private class UserAdapter : MutableListAdapter<User, UserAdapter.ViewHolder>() {

    override fun onCreateViewHolder(view: View, parent: ViewGroup,
                                    viewType: Int) = ViewHolder(view)

    override fun rowLayout(viewType: Int) = R.layout.view_user_suggestion_row

    class ViewHolder(view: View) : MutableListAdapter.ViewHolder<User>(view) {

      /**
       * The row layout's root view must be a UserView, or this cast throws.
       */
      private val userView: UserView = view as UserView

      override fun bindTo(value: User) {
        userView.bindTo(value)
      }

    }
  }
}
