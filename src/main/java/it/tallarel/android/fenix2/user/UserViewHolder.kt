package it.tallarel.android.fenix2.user

import android.view.View
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.tweet.UserView
import it.tallarel.android.fenix2.util.MutableListAdapter

class UserViewHolder(itemView: View) : MutableListAdapter.ViewHolder<User>(itemView) {

    override fun bindTo(user: User) {
        // The holder's view must be a UserView, otherwise binding throws ClassCastException.
        (itemView as UserView).bindTo(user)

        itemView.setOnClickListener {
            UserProfileActivity.start(itemView.context, user)
        }
    }

}
