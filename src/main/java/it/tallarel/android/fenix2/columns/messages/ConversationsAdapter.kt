/*
 * Adapter for the conversations list. Every view type inflates view_conversation_row and wraps it
 * in a ConversationViewHolder, while list storage and binding come from MutableListAdapter.
 */
package it.tallarel.android.fenix2.columns.messages

import android.view.View
import android.view.ViewGroup
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Conversation
import it.tallarel.android.fenix2.util.MutableListAdapter

class ConversationsAdapter : MutableListAdapter<Conversation, ConversationViewHolder>() {
  override fun rowLayout(viewType: Int) = R.layout.view_conversation_row

  override fun onCreateViewHolder(view: View, parent: ViewGroup, viewType: Int) =
      ConversationViewHolder(view)
}
