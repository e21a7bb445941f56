/*
 * A list dialog that offers actions on one direct message: share its text, copy it, open a
 * translation page, or delete it. create stores the message in the fragment arguments, and
 * onCreate reads it back into the lateinit message field. That field must be set before
 * initAdapter or the click listener reads it. initAdapter decides which actions are listed, and
 * the click listener set up in init runs the chosen action against the same message.
 */
package it.tallarel.android.fenix2.messages

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.api.twitter.deleteMessage
import it.tallarel.android.fenix2.data.model.DirectMessage
import it.tallarel.android.fenix2.util.copyToClipboard
import it.tallarel.android.fenix2.util.sharePlainText
import it.tallarel.android.utils.adapter.BindableListAdapter
import it.tallarel.android.utils.dialog.BaseListDialog
import timber.log.Timber
import java.util.Locale

class MessageActionsDialog : BaseListDialog<MessageActionsDialog.Action>() {
    /**
     * Read once when the dialog object is built. It is used both to decide whether Delete is
     * offered and to pick the API client used for deleting.
     */
    private val currentAccount = FenixApp.settings.currentAccount;
    private lateinit var message: DirectMessage

    companion object {
        fun create(message: DirectMessage) =
            MessageActionsDialog().apply {
                arguments = Bundle().apply {
                    // The "message" key must match the key onCreate reads back.
                    putParcelable("message", message)
                }
            }
    }

    init {
        // Registered in init, so it exists before the list is shown. It reads message only when an
        // item is clicked.
        setClickListener { _, action ->
            val context = requireActivity()
            when (action) {
                Action.ShareText -> context.sharePlainText(message.text, context.getString(R.string.message_from, message.user.screenName))
                Action.Copy -> copyToClipboard(context, getString(R.string.copy_message_format, message.user.screenName, message.text))
                // Deletes through the current account's client and the local direct message store,
                // and logs each result the call emits.
                Action.Delete -> deleteMessage(message.id,
                        FenixApp.api.twitterClient(currentAccount),
                        FenixApp.database.directMessages)
                        .subscribe { Timber.d("Message deleted $it")  }
                Action.Translate -> translate()
            }
        }
    }


    private fun translate() {
        // Source language "auto" and target language from the device locale, for example
        // ".../#auto/it/<text>" on an Italian device.
        val url = "http://translate.google.com/#auto/${Locale.getDefault().language}/${message.text}"
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        // FLAG_ACTIVITY_NEW_DOCUMENT opens the page as its own document task in recents.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
        // If the fragment is no longer attached, context is null and nothing is started.
        context?.startActivity(i)
    }

    override fun initAdapter(activity: Activity): MessageActionsAdapter {
        // Only a message this account sent qualifies. A received message, or one stored under
        // another account, gets three actions with no Delete.
        val isOwnSent = message.accountId == this@MessageActionsDialog.currentAccount.id &&
                message.type == DirectMessage.Type.SENT
        return MessageActionsAdapter(activity,
                Action.values().toList().filter { !it.includeOnlyForOwnMessage || isOwnSent },
                message)
    }

    override fun showCancelButton() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing "message" argument throws at once instead of leaving the lateinit field unset.
        with(arguments?.getParcelable<DirectMessage?>("message")) {
            if (this == null) {
                throw NullPointerException()
            } else {
                message = this
            }
        }
    }

    class MessageActionsAdapter(
        context: Context,
        items: List<Action>,
        private val message: DirectMessage
    ) : BindableListAdapter<Action>(context, 0, items) {

        override fun bindView(action: Action, position: Int, view: View?) {
            // The cast relies on newView inflating item_simple_text, whose root must be a
            // TextView.
            val textView = view as TextView
            textView.text = context.getString(action.label)
        }

        override fun newView(inflater: LayoutInflater, position: Int, container: ViewGroup?): View {
            return inflater.inflate(R.layout.item_simple_text, container, false)
        }
    }

    /**
     * label is a string resource id shown in the row. includeOnlyForOwnMessage defaults to false,
     * so only Delete is restricted.
     */
    enum class Action(
        val label: Int,
        val includeOnlyForOwnMessage: Boolean = false
    ) {
        ShareText(R.string.share_tweet_text),
        Copy(R.string.copy_text),
        Translate(R.string.translate),
        Delete(R.string.delete_message, true)
    }
}
