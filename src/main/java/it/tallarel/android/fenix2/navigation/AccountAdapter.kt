package it.tallarel.android.fenix2.navigation

import android.view.View
import android.view.ViewGroup

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.emoji.EmojiSetting
import it.tallarel.android.fenix2.util.ListAdapter

class AccountAdapter(
        private val accounts: List<Account>,
        private val emojiStyle: EmojiSetting) : ListAdapter<Account, AccountViewHolder>(accounts) {

    override fun rowLayout(viewType: Int) = R.layout.view_additional_account

    override fun onCreateViewHolder(view: View, parent: ViewGroup, viewType: Int) =
            AccountViewHolder(view, emojiStyle)
}
