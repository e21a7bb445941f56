/*
 * Loads an account's profile image URL through Glide into the row, whose root view must be an
 * ImageView or the cast fails.
 */
package it.tallarel.android.fenix2.compose

import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide

import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.util.ListAdapter

class ComposeAccountViewHolder(itemView: View) : ListAdapter.ViewHolder<Account>(itemView) {
  override fun bindTo(account: Account) {
    Glide.with(itemView.context)
        .load(account.profileImageUrl)
        .into(itemView as ImageView)
  }
}
