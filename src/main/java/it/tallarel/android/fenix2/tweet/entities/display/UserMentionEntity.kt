/*
 * Mention span carrying the user's id, name and screen name; its display text stays null.
 */
package it.tallarel.android.fenix2.tweet.entities.display

class UserMentionEntity(
    val userId: Long,
    val username: String,
    val userScreenName: String,
    startIndex: Int,
    endIndex: Int
) : DisplayEntity(startIndex, endIndex)
