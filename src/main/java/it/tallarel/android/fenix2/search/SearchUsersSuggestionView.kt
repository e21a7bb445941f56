/*
 * A list of user-name suggestions for a search box. Two header rows come first: one runs a tweet
 * search and one runs a user search, each through a callback the host sets. Below them are user
 * rows from UserSuggestionAdapter, and tapping one opens that user's profile. Each showSuggestions
 * call cancels the lookup before it and starts a background query whose result updates both header
 * labels and the adapter. clearSuggestions either cancels a running lookup or, if none is running,
 * makes the next showSuggestions call do nothing.
 */
package it.tallarel.android.fenix2.search

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.user.UserProfileActivity

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import rx.Observable

import timber.log.Timber

class SearchUsersSuggestionView(context: Context,
                                                attrs: AttributeSet) : ListView(context, attrs) {

    val suggestionsAdapter = UserSuggestionAdapter(context)
    private val userStore = FenixApp.database.userStore
    private var filterSubscription: Subscription? = null
    /**
     * One-shot flag set by clearSuggestions when nothing is running; the next showSuggestions call
     * clears it and returns without a lookup.
     */
    private var skipNext = false

    private val searchTweetsButton: View
    private val searchUsersButton: View

    init {
        searchTweetsButton = LayoutInflater.from(context)
                .inflate(R.layout.view_search_suggestion, this as ViewGroup, false)
        searchUsersButton = LayoutInflater.from(context)
                .inflate(R.layout.view_search_suggestion, this as ViewGroup, false)
        searchTweetsButton.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ic_search)
        searchUsersButton.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ic_person)
        // The callbacks are read only when a header is clicked, so they can be set at any time
        // after construction.
        searchUsersButton.findViewById<View>(R.id.text).setOnClickListener { searchUsers?.invoke() }
        searchTweetsButton.findViewById<View>(R.id.text).setOnClickListener { searchTweets?.invoke() }
        addHeaderView(searchTweetsButton)
        addHeaderView(searchUsersButton)
        adapter = suggestionsAdapter
        // The first two rows are the "search tweets" and "search users" headers
        setOnItemClickListener { _, _, position, _ ->
            if (position > 1) {
                // Header rows take list positions 0 and 1, so position 2 maps to adapter index 0.
                UserProfileActivity.start(context, suggestionsAdapter[position - 2])
            }
        }
    }

    private var searchUsers: (() -> Unit)? = null
    private var searchTweets: (() -> Unit)? = null

    fun setSearchUsers(searchUsers: () -> Unit) {
        this.searchUsers = searchUsers
    }

    fun setSearchTweets(searchTweets: () -> Unit) {
        this.searchTweets = searchTweets
    }

    fun showSuggestions(query: String) {
        if (skipNext) {
            Timber.d("Skipping user suggestions $query")
            skipNext = false
            return
        }
        // The earlier lookup is cancelled before the handle is replaced, so an older query
        // cannot finish and overwrite newer results.
        filterSubscription?.unsubscribe()
        filterSubscription = Observable.defer {
            // A blank query skips the store and gives an empty list, which empties the user rows.
            Observable.just(if (query.isNotBlank()) userStore.suggestions(query) else emptyList())
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn { emptyList() }
                .subscribe {
                    searchTweetsButton.findViewById<TextView>(R.id.text).text = "Search tweets with \"${query}\""
                    searchUsersButton.findViewById<TextView>(R.id.text).text = "Search users with \"${query}\""
                    suggestionsAdapter.users = it
                    suggestionsAdapter.notifyDataSetChanged()
                }
        Timber.d("STARTED FILTER $query -> $filterSubscription")
    }

    fun clearSuggestions() {
        Timber.d("CLEAR FILTER -> $filterSubscription")
        // For example, calling clear with no lookup running and then showSuggestions("ab") leaves
        // the list unchanged; the next query after that runs normally.
        if (filterSubscription == null || filterSubscription!!.isUnsubscribed) {
            skipNext = true
        } else {
            filterSubscription?.unsubscribe()
        }
    }
}
