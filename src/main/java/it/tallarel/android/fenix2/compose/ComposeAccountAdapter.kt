/*
 * Shows the accounts available for composing as avatar images and dims those missing from the list
 * given to setTweetingAccounts. Rows that are already bound keep their alpha until they are bound
 * again.
 */
package it.tallarel.android.fenix2.compose

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.util.ListAdapter

class ComposeAccountAdapter(private val accounts: List<Account>)
  : ListAdapter<Account, ComposeAccountViewHolder>(accounts) {

  private val inactiveColorFilter: ColorMatrixColorFilter
  private var tweetingAccounts = emptyList<Account>()

  fun setTweetingAccounts(tweetingAccounts: List<Account>) {
    this.tweetingAccounts = tweetingAccounts
  }

  init {
    ColorMatrix().apply {
      setSaturation(0f)
      inactiveColorFilter = ColorMatrixColorFilter(this)
    }
  }

  override fun onCreateViewHolder(view: View, parent: ViewGroup, viewType: Int): ComposeAccountViewHolder
      = ComposeAccountViewHolder(view)

  override fun rowLayout(viewType: Int): Int = R.layout.item_compose_account

  /**
   * Matching uses Account.equals, so an account is shown at full alpha only when an equal object
   * is in tweetingAccounts.
   */
  override fun bindViewHolder(holder: ComposeAccountViewHolder, position: Int, item: Account) {
    super.bindViewHolder(holder, position, item)
    // The row's root view must itself be an ImageView, or this cast throws.
    val imageView = holder.itemView as ImageView

    // Accounts not tweeting are dimmed
    imageView.alpha = if (tweetingAccounts.contains(item)) 1f else .3f
  }
}
