/*
 * Binds Account items to account_spinner_row views: newView inflates a row, and bindView fills in
 * the avatar through Glide, the display name and the screen name prefixed with "@". Item IDs are
 * account IDs.
 */
package it.tallarel.android.fenix2.columns

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.utils.adapter.BindableListAdapter

/**
 * An adapter for showing [Account] list items in a [SwitchAccountPopup].
 */
internal class SwitchAccountsAdapter(context: Context, items: MutableList<Account>)
  : BindableListAdapter<Account>(context, R.layout.account_spinner_row, items) {

  /**
   * Returns the account's own ID, so a row's item ID can identify the account without a lookup by
   * position.
   */
  public override fun getItemId(position: Int): Long {
    return getItem(position).id
  }

  override fun newView(inflater: LayoutInflater, position: Int, container: ViewGroup?): View {
    // attachToRoot is false because the list itself adds the returned row to its container.
    return inflater.inflate(R.layout.account_spinner_row, container, false)
  }

  override fun bindView(item: Account, position: Int, view: View) {
    val avatarView = view.findViewById<ImageView>(R.id.account_spinner_row_avatar)
    val displayNameView = view.findViewById<TextView>(R.id.account_spinner_row_displayname)
    val screenNameView = view.findViewById<TextView>(R.id.account_spinner_row_screenname)

    // Glide loads the image asynchronously into the row's ImageView, which may be a recycled view
    // from another account.
    Glide.with(context)
        .load(item.profileImageUrl)
        .into(avatarView)
    displayNameView.text = item.name
    screenNameView.text = "@${item.screenName}"
  }
}
