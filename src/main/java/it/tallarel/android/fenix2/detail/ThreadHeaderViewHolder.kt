/*
 * Fills the thread header with the avatar, display name, @screen name and posting time of the
 * thread's first tweet, plus the number of tweets in the thread.
 */
package it.tallarel.android.fenix2.detail

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.emoji.EmojiSetting
import it.tallarel.android.fenix2.tweet.processEmojis
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.ui.widget.AvatarView
import java.text.DateFormat

class ThreadHeaderViewHolder(private val view: View): RecyclerView.ViewHolder(view) {

    private val profileImage = view.findViewById<AvatarView>(R.id.imageView)
    private val username: TextView = view.findViewById(R.id.textView)
    private val screenName: TextView = view.findViewById(R.id.textView2)
    private val timestamp: TextView = view.findViewById(R.id.threadTimestamp)
    private val threadSize: TextView = view.findViewById(R.id.threadSize)

    /**
     * The setting is read once when the holder is built, so a later change of emoji style reaches
     * only headers created afterwards.
     */
    private val emojiStyle = FenixApp.settings.emojiStyle

    /**
     * Uses a medium date and a short time in the device's default locale.
     */
    private val dateFormatter = DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM,
            DateFormat.SHORT
    )

    fun bind(tweet: Tweet, size: Int) {
        tweet.user.showProfileImage(view.context, profileImage)
        // Only the OREO style runs the name through processEmojis; other styles show the name as
        // stored.
        username.text = when (emojiStyle) {
            EmojiSetting.OREO -> tweet.user.name.processEmojis()
            else -> tweet.user.name
        }
        screenName.text = "@${tweet.user.screenName}"
        timestamp.text = "Posted ${dateFormatter.format(tweet.time)}"
        // size is the full thread length passed by the adapter, so a size of 3 shows "3 tweets".
        threadSize.text = "$size tweets"
    }
}
