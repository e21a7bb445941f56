/*
 * Holds a signed-in account: profile data plus the access token and secret. from copies a
 * twitter4j.User into an Account, and buildDescription rewrites the bio with display URLs. The
 * class is Parcelable through the PaperParcel-generated PaperParcelAccount, reached through
 * CREATOR.
 */
package it.tallarel.android.fenix2.data.model

import android.os.Parcelable

import com.twitter.twittertext.Extractor

import java.util.Date

import paperparcel.PaperParcel
import paperparcel.PaperParcelable

@PaperParcel
data class Account(val id: Long,
                        val name: String,
                        val screenName: String,
                        val profileImageUrl: String,
                        val backgroundUrl: String?,
                        val accessToken: String,
                        val accessTokenSecret: String,
                        val isVerified: Boolean,
                        val joined: Date,
                        val description: String?,
                        val location: String?,
                        val website: String?): PaperParcelable {

    /**
     * Prints only the screen name and id, so the token and secret stay out of logs.
     */
    override fun toString(): String = "Account[@$screenName ($id)]"

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Account> = PaperParcelAccount.CREATOR

        const val INVALID_ID = -1L
        fun from(token: String, tokenSecret: String, user: twitter4j.User): Account {
            val id = user.id
            val name = user.name
            val screenName = user.screenName
            // Prefers the original-size HTTPS image and falls back to the default-size one.
            val profileImageUrl = user.originalProfileImageURLHttps ?: user.profileImageURLHttps

            val backgroundImageUrl = user.profileBannerMobileRetinaURL
            val isVerified = user.isVerified

            val joined = user.createdAt
            val bio = buildDescription(user)
            val location = user.location
            val website = user.urlEntity.displayURL
            return Account(id, name, screenName, profileImageUrl, backgroundImageUrl, token, tokenSecret, isVerified, joined, bio, location, website)
        }


        // Replaces the entities in the user's description with their display URLs
        private fun buildDescription(user: twitter4j.User): String {

            // A null or blank bio becomes an empty string, not null.
            if (user.description == null || user.description.isBlank()) return ""
            var i = 0
            val extractor = Extractor()
            val builder = StringBuilder(user.description)
            // i is the total shift from earlier replacements. Example: an entity at 10..33
            // replaced by a 15-character display URL gives i = 10 + 15 - 33 = -8, so a later
            // entity at 40..63 is replaced at 32..55.
            extractor.extractEntitiesWithIndices(user.description)?.filterNotNull()?.forEach {
                val entity = it
                val startIndex = entity.start.toInt() + i
                val endIndex = entity.end.toInt() + i
                // An entity whose shifted end runs past the text is skipped.
                if (endIndex > builder.length) return@forEach
                it.displayURL?.let { perc ->
                    builder.replace(startIndex, endIndex, perc)
                    i += entity.start.toInt() + perc.length - entity.end.toInt()
                }
            }
            return builder.toString()
        }
    }
}
