package it.tallarel.android.fenix2.navigation

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.emoji.EmojiSetting
import it.tallarel.android.fenix2.tweet.processEmojis
import it.tallarel.android.fenix2.util.ListAdapter

class AccountViewHolder(itemView: View,
                        private val emojiStyle: EmojiSetting) : ListAdapter.ViewHolder<Account>(itemView) {

    private val avatar: ImageView = itemView.findViewById(R.id.avatar)
    private val name: TextView = itemView.findViewById(R.id.name)
    private val screenName: TextView = itemView.findViewById(R.id.screenName)

    override fun bindTo(account: Account) {
        Glide.with(itemView.context)
                .load(account.profileImageUrl)
                .into(avatar)

        name.text = when {
            emojiStyle == EmojiSetting.OREO -> account.name.processEmojis()
            else -> account.name
        }

        screenName.text = "@${account.screenName}"
    }
}
