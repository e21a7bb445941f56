/*
 * Opens the profile screen for a mentioned user, passing the mention's screen name, not its
 * numeric id, to UserProfileActivity.
 */
package it.tallarel.android.fenix2.tweet.entities

import android.content.Context
import it.tallarel.android.fenix2.tweet.entities.display.UserMentionEntity
import it.tallarel.android.fenix2.user.UserProfileActivity

class UserRoute(
    private val userMentionEntity: UserMentionEntity
) : DisplayEntityRoute() {
    override fun run(context: Context) {
        UserProfileActivity.start(context, userMentionEntity.userScreenName)
    }
}
