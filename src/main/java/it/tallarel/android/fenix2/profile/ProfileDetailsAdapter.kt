/*
 * Supplies the seven profile pages to a ViewPager and identifies each page by its title string
 * resource id. The fixed pages list sets the count, the titles and the order, and instantiateItem
 * must build views in that same order. For example, position 3 means followers because the list's
 * fourth entry is R.string.followers. Pages are created on demand, added to the container, and
 * removed again in destroyItem.
 */
package it.tallarel.android.fenix2.profile

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.data.model.from
import it.tallarel.android.fenix2.peek.PeekEvent
import it.tallarel.android.fenix2.user.UserFriendsView
import it.tallarel.android.fenix2.user.UserLikesView
import it.tallarel.android.fenix2.user.UserMediaView
import it.tallarel.android.fenix2.user.UserTweetsView

class ProfileDetailsAdapter(
  private val context: Context,
  private val account: Account,
  private val onPeek: (PeekEvent) -> Unit
) : PagerAdapter() {

  companion object {
    private val pages = listOf(
      R.string.tweets,
      R.string.media,
      R.string.likes,
      R.string.followers,
      R.string.following,
      R.string.favorite_users,
      R.string.blocked_users
    )
  }

  private val views = arrayOfNulls<View>(pages.size)
  /**
   * The tweets, media, likes and friends pages take this User built from the account, while the
   * last two pages take the Account itself.
   */
  private val user = User.from(account)

  override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
    container.removeView(view as View)
  }

  override fun getCount(): Int = pages.size

  fun getPagePosition(initialPage: Int): Int = pages.indexOf(initialPage)

  override fun getPageTitle(position: Int): String {
    return context.getString(pages[position])
  }

  override fun instantiateItem(container: ViewGroup, position: Int): Any {
    val view: View = when (position) {
      0 -> UserTweetsView(container.context, user, onPeek)
      1 -> UserMediaView(container.context, user, onPeek)
      2 -> UserLikesView(container.context, user, onPeek)
      3 -> UserFriendsView(container.context, user, TwitterClient::getUserFollowers)
      4 -> UserFriendsView(container.context, user, TwitterClient::getUserFollowing)
      5 -> FavoritedUsersView(container.context, account)
      6 -> BlockedUsersView(container.context, account)
      else -> throw IllegalArgumentException()
    }
    container.addView(view)
    views[position] = view
    return view
  }

  override fun isViewFromObject(view: View, obj: Any): Boolean {
    // The view itself is the page key, so an identity comparison is enough.
    return view === obj
  }
}
