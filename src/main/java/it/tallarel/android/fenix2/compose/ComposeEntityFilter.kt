/*
 * Suggests completions for the word at the cursor. performFiltering, which Filter runs off the
 * main thread, looks for a user mention first and looks for a hashtag only when there is none.
 * publishResults then routes the list to the user, hashtag or no-suggestions callback. Callers
 * should use filter with a cursor position, because extraction depends on it.
 */
package it.tallarel.android.fenix2.compose

import android.widget.Filter

import com.twitter.twittertext.Extractor

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.data.model.User

import timber.log.Timber

class ComposeEntityFilter(
    private val onUserSuggestions: (List<User>) -> Unit,
    private val onHashtagSuggestions: (List<String>) -> Unit,
    private val onSuggestionsNotAvailable: () -> Unit
) : Filter() {

  private val userStore = FenixApp.database.userStore
  private val hashtags = FenixApp.database.hashtags
  private val twitterClient = FenixApp.api.twitterClient()

  private val userExtractor = UserExtractor()
  private val hashtagExtractor = HashtagExtractor()

  /**
   * This stays -1 until filter(constraint, cursorPosition) sets it, and the plain
   * filter(constraint) reuses the last value.
   */
  private var currentCursorPosition = -1

  private fun userSuggestions(query: String): List<User> {
    val localSuggestions = userStore.suggestions(query)
    // Only more than 3 local hits skip the network. With 2 hits, for example, the Twitter results
    // are appended and duplicate ids are dropped, keeping the local copy. If the search fails,
    // only the local hits are returned.
    return if (localSuggestions.size > 3) {
      localSuggestions
    } else {
      try {
        (localSuggestions + twitterClient.searchUsers(query, includeFriendship = false)).distinctBy { it.id }
      } catch (e: Exception) {
        Timber.e(e, "Cannot search for users on Twitter, fallback to local db")
        localSuggestions
      }
    }
  }

  fun filter(constraint: CharSequence, cursorPosition: Int) {
    this.currentCursorPosition = cursorPosition
    filter(constraint)
  }

  override fun performFiltering(constraint: CharSequence?): FilterResults? {
    var filterResults: FilterResults? = null
    var hashtag: Extractor.Entity? = null
    val userMention = userExtractor.extract(constraint?.toString(), currentCursorPosition)

    if (userMention == null) {
      hashtag = hashtagExtractor.extract(constraint?.toString(), currentCursorPosition)
    }

    // A mention with a list slug gets no suggestions and never falls through to hashtags, because
    // a hashtag is extracted only when no mention was found.
    if (userMention != null && userMention.listSlug == null) {
      val query = userMention.value
      userSuggestions(query).let { suggestions ->
        filterResults = FilterResults().apply {
          values = suggestions
          count = suggestions.size
        }
      }
    } else if (hashtag != null) {
      hashtags.getSuggestions(hashtag.value).let { suggestions ->
        filterResults = FilterResults().apply {
          values = suggestions
          count = suggestions.size
        }
      }
    }

    return filterResults
  }

  override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
    when {
      results == null || results.count == 0 -> onSuggestionsNotAvailable()
      (results.values as List<*>)[0] is User -> {
        @Suppress("UNCHECKED_CAST") // cast items list to List<User>
        onUserSuggestions(results.values as List<User>)
      }
      else -> {
        @Suppress("UNCHECKED_CAST") // cast items list to List<String>
        onHashtagSuggestions(results.values as List<String>)
      }
    }
  }
}
