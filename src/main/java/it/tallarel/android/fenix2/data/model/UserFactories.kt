/*
 * Builds the app's User model either from a stored Account or from a twitter4j user, copying the
 * profile fields one to one.
 */
package it.tallarel.android.fenix2.data.model

import twitter4j.Friendship

fun User.Companion.from(account: Account): User {
	return User(
			id = account.id,
			name = account.name,
			screenName = account.screenName,
			profileImageUrl = account.profileImageUrl,
			description = account.description,
			backgroundImage = account.backgroundUrl,
			isVerified = account.isVerified)
}

fun User.Companion.from(user: twitter4j.User, friendship: Friendship? = null, isFollowed: Boolean = false,
						 isFollower: Boolean = false): User {
	// When a Friendship is passed, its isFollowedBy and isFollowing values win over the isFollower
	// and isFollowed arguments. The profile image uses the original-size HTTPS URL and falls back
	// to the standard HTTPS URL only when that one is null.
	return User(id = user.id,
			name = user.name,
			screenName = user.screenName,
			profileImageUrl = user.originalProfileImageURLHttps ?: user.profileImageURLHttps,
			description = user.description,
			backgroundImage = user.profileBannerIPadRetinaURL,
			isVerified = user.isVerified,
			isFollower = friendship?.isFollowedBy ?: isFollower,
			isFollowed = friendship?.isFollowing ?: isFollowed,
			descriptionUrlEntities = user.descriptionURLEntities
	)
}
