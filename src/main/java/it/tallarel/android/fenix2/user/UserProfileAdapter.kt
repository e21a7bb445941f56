/*
 * Supplies the six pages of a user's profile pager, with each position's title taken from a string
 * resource and its view built on demand. Instantiated views are added to the container and cached
 * by position, so the get operator can reach them. Destroyed views are removed from the container.
 */
package it.tallarel.android.fenix2.user

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.peek.PeekEvent

class UserProfileAdapter(private val context: Context,
                         private val user: User,
                         private val onPeek: (PeekEvent) -> Unit) : PagerAdapter() {

    private companion object {
        /**
         * The order here fixes both the page titles and the positions that instantiateItem
         * handles. Since getCount comes from this array's size, a new entry needs a matching
         * branch there, or instantiateItem throws.
         */
        val pages = arrayOf(
                R.string.tweets,
                R.string.media,
                R.string.followers,
                R.string.following,
                R.string.likes,
                R.string.mentions
        )
    }

    private val views = arrayOfNulls<View>(pages.size)

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        container.removeView(view as View)
    }

    /**
     * Returns null for a position whose view has not been instantiated yet.
     */
    operator fun get(position: Int) = views[position]

    override fun getCount() = pages.size

    override fun getPageTitle(position: Int): String = context.getString(pages[position])

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = when (position) {
            0 -> UserTweetsView(container.context, user, onPeek)
            1 -> UserMediaView(container.context, user, onPeek)
            // Followers and following share one view class and differ only in the client method
            // reference passed in.
            2 -> UserFriendsView(container.context,
                    user,
                    TwitterClient::getUserFollowers)
            3 -> UserFriendsView(container.context,
                    user,
                    TwitterClient::getUserFollowing)
            4 -> UserLikesView(container.context, user, onPeek)
            5 -> UserMentionsView(container.context, user, onPeek)
            else -> throw IllegalArgumentException()
        }
        container.addView(view)
        views[position] = view
        return view
    }

    /**
     * instantiateItem returns the view itself, so comparing identity is enough.
     */
    override fun isViewFromObject(view: View, obj: Any) = view == obj
}
