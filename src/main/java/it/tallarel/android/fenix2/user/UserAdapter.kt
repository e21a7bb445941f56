/*
 * Gives every user row the same layout and wraps each row view it is handed in a UserViewHolder,
 * whatever the view type.
 */
package it.tallarel.android.fenix2.user

import android.view.View
import android.view.ViewGroup

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.util.MutableListAdapter

class UserAdapter : MutableListAdapter<User, UserViewHolder>() {
    override fun onCreateViewHolder(view: View, parent: ViewGroup, viewType: Int): UserViewHolder {
        return UserViewHolder(view)
    }

    override fun rowLayout(viewType: Int): Int {
        return R.layout.view_user_row
    }
}
