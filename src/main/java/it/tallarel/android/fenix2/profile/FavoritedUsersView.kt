/*
 * Shows the account's favorite users from the local database, subscribing when the view is
 * attached and clearing the subscription when it is detached, in the same way as the blocked-users
 * page.
 */
package it.tallarel.android.fenix2.profile

import android.content.Context
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.user.BaseUsersView
import it.tallarel.android.utils.extension.addTo
import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.CompositeSubscription

class FavoritedUsersView(
  context: Context,
  private val account: Account
) : BaseUsersView(context, R.layout.view_user_profile_users) {

  private var subscriptions = CompositeSubscription()

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()

    // The query is keyed by account id, and each emission replaces the shown list on the main
    // thread.
    FenixApp.database.favoriteUsers.get(account.id)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe { showUsers(it) }
      .addTo(subscriptions)
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    subscriptions.clear()
  }
}
