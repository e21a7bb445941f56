/*
 * Models one column configured for an account: its type, position, read markers and the query,
 * list or location it needs. It turns those values into a display label, an unread-count label and
 * an icon.
 */
package it.tallarel.android.fenix2.data.model

import android.content.Context
import it.tallarel.android.fenix2.R

/**
 * The id, position and read markers default to -1, and the type-specific fields default to null.
 */
data class Column(
        val id: Long = -1,
        val accountId: Long,
        val type: Type,
        val position: Int = -1,
        val lastReadId: Long? = -1,
        val lastMarkedId: Long? = -1,
        val lastPreloaded: Long? = null,
        val listId: Long? = null,
        val query: String? = null,
        val locationId: Int? = null,
        val locationName: String? = null) {
  fun getLabel(context: Context) = when (type) {
    Type.TIMELINE -> context.getString(R.string.timeline)
    Type.MENTIONS -> context.getString(R.string.mentions)
    Type.ACTIVITY -> context.getString(R.string.activity)
    Type.INTERACTION_ONLY -> context.getString(R.string.interactions)
    Type.LIKES -> context.getString(R.string.likes)
    Type.MESSAGES -> context.getString(R.string.messages)
    Type.FAVORITE_USERS -> context.getString(R.string.favorites)
    Type.LOCAL_TRENDS -> context.getString(R.string.trends_column_name, locationName)
    Type.LIST, Type.SEARCH -> query ?: ""
    Type.USER_TIMELINE -> "@$query"
    Type.BOOKMARKS -> context.getString(R.string.bookmarks)
  }

  /**
   * The count is passed twice: once to pick the plural form and once as the format argument. For
   * example, 1 selects the "one" form and prints 1. Any type not listed uses the new_tweets
   * plurals.
   */
  fun getUnreadLabel(context: Context, unreadCount: Int) = when (type) {
    Type.INTERACTION_ONLY, Type.ACTIVITY ->
      context.resources.getQuantityString(R.plurals.new_interactions, unreadCount, unreadCount)
    Type.MESSAGES ->
      context.resources.getQuantityString(R.plurals.new_messages, unreadCount, unreadCount)
    else ->
      context.resources.getQuantityString(R.plurals.new_tweets, unreadCount, unreadCount)
  }

  enum class Type {
    TIMELINE, MENTIONS, ACTIVITY, LIKES, LIST, SEARCH, MESSAGES, FAVORITE_USERS, LOCAL_TRENDS, USER_TIMELINE, INTERACTION_ONLY, BOOKMARKS;

    val icon: Int
      get() = when (this) {
        TIMELINE -> R.drawable.ic_home
        MENTIONS -> R.drawable.ic_mention
        // These two types share one icon.
        ACTIVITY, INTERACTION_ONLY -> R.drawable.ic_activity
        LIKES -> R.drawable.ic_like
        LIST -> R.drawable.ic_list
        SEARCH -> R.drawable.ic_search
        MESSAGES -> R.drawable.ic_message
        FAVORITE_USERS -> R.drawable.ic_favorite
        LOCAL_TRENDS -> R.drawable.ic_trend
        USER_TIMELINE -> R.drawable.ic_person
        BOOKMARKS -> R.drawable.ic_bookmark
      }
  }
}
