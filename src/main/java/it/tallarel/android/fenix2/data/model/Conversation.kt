/*
 * Holds a conversation's latest message and its unread count, which defaults to zero.
 */
package it.tallarel.android.fenix2.data.model

data class Conversation(
    val lastMessage: DirectMessage,
    val unreadCount: Int = 0
)
