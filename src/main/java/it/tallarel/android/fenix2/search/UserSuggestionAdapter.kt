/*
 * List adapter for user suggestions, backed by the replaceable `users` list. `BindableAdapter`
 * inflates a row through `newView` and fills it through `bindView`, which treats the row as a
 * `UserView`.
 */
package it.tallarel.android.fenix2.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.tweet.UserView
import it.tallarel.android.utils.adapter.BindableAdapter

class UserSuggestionAdapter(context: Context)
    : BindableAdapter<User>(context) {

    /**
     * Count, items and ids are all read from this list, so it is replaced as a whole.
     */
    var users: List<User> = emptyList()


    override fun getItem(position: Int): User = users[position]

    /**
     * The item id is the user's id.
     */
    override fun getItemId(position: Int): Long = users[position].id

    override fun getCount(): Int = users.size

    operator fun get(position: Int): User {
        return users[position]
    }

    override fun bindView(item: User?, position: Int, view: View?) {
        // A null item leaves the row unbound.
        if(item != null) {
            (view as UserView).bindTo(item)
        }
    }

    override fun newView(inflater: LayoutInflater, position: Int, container: ViewGroup?): View {
        return inflater.inflate(R.layout.view_user_suggestion_row, container, false)
    }

}
