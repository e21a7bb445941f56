/*
 * Shows user suggestions while composing and passes the tapped user to onSuggestionSelected. Each
 * row uses the view_compose_user_suggestion layout. Its ViewHolder looks up the image, badge and
 * two text views once, and bindTo fills them in from a User.
 */
package it.tallarel.android.fenix2.compose

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.util.MutableListAdapter
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.visible

class UsersSuggestionAdapter(private val onSuggestionSelected: (User) -> Unit)
    : MutableListAdapter<User, UsersSuggestionAdapter.ViewHolder>() {

    override fun rowLayout(viewType: Int): Int = R.layout.view_compose_user_suggestion

    override fun onCreateViewHolder(
            view: View,
            parent: ViewGroup,
            viewType: Int
    ): ViewHolder{
        // The listener is set once per holder and reads adapterPosition only when the row is
        // clicked. So a recycled holder reports the user it is showing now, not the one it was
        // first bound to.
        return ViewHolder(view).apply {
            itemView.setOnClickListener {
                onSuggestionSelected(get(adapterPosition))
            }
        }
    }

    class ViewHolder(view: View) : MutableListAdapter.ViewHolder<User>(view) {

        private val profileImage = view.findViewById(R.id.profileImage) as ImageView
        private val verified = view.findViewById(R.id.verifiedBadge) as View
        private val name = view.findViewById(R.id.username) as TextView
        private val userScreenName = view.findViewById(R.id.userScreenName) as TextView

        override fun bindTo(value: User) {

            with(itemView) {
                value.showProfileImage(context, profileImage)
                // The badge is shown only for verified users and hidden for all others.
                if (value.isVerified) {
                    verified.visible()
                } else {
                    verified.gone()
                }

                name.text = value.name
                // The screen name gets a leading '@', e.g. "@name".
                userScreenName.text = "@${value.screenName}"
            }

        }

    }

}
