/*
 * Lists compose attachments and wires each row's remove and edit-description buttons to the
 * callbacks, passing the row position and its attachment.
 */
package it.tallarel.android.fenix2.compose

import android.view.View
import android.view.ViewGroup

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.MutableListAdapter

class AttachmentsAdapter(
    private val onRemove: (Int, Attachment) -> Unit,
    private val editAlText: (Int, Attachment) -> Unit
) : MutableListAdapter<Attachment, AttachmentViewHolder>() {

  override fun rowLayout(viewType: Int): Int = R.layout.view_compose_attachment

  override fun onCreateViewHolder(view: View, parent: ViewGroup, viewType: Int): AttachmentViewHolder {
    return AttachmentViewHolder(view).apply {
      itemView.findViewById<View>(R.id.remove).setOnClickListener {
        // The position is read at click time because holders are reused. A negative value
        // (NO_POSITION, for example during removal) means the holder has no current row, so the
        // tap is dropped.
        adapterPosition.takeIf { it >= 0 }?.let { position -> onRemove(position, get(position)) }
      }

      itemView.findViewById<View>(R.id.editDescription).setOnClickListener {
        adapterPosition.takeIf { it >= 0 }?.let { position -> editAlText(position, get(position)) }
      }
    }
  }
}
