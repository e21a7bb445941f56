/*
 * Confirm or cancel dialog whose message, button labels, id and extra Bundle travel in the
 * fragment arguments, written by newInstance and read in onCreateDialog. Each button calls its
 * listener with the dialog id and extra Bundle, then dismisses the dialog. Passing the id lets one
 * listener tell several dialogs apart. The listeners are plain properties rather than arguments,
 * so the caller must set them after creating the fragment.
 */
package it.tallarel.android.utils.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import it.tallarel.android.utils.R

class ConfirmDialog : DialogFragment() {
    var onConfirmListener: ((Int, Bundle?) -> Unit)? = null
        @JvmName("assignOnConfirmListener") set
    var onCancelListener: ((Int, Bundle?) -> Unit)? = null
        @JvmName("assignOnCancelListener") set

    /**
     * The same as assigning the listeners, for the callers that set them through a call; the
     * property setters carry their own JVM names to keep apart from these.
     */
    fun setOnConfirmListener(listener: ((Int, Bundle?) -> Unit)?) {
        onConfirmListener = listener
    }

    fun setOnCancelListener(listener: ((Int, Bundle?) -> Unit)?) {
        onCancelListener = listener
    }

    private var message: String? = null
    private var dialogId: Int = 0
    private var args: Bundle? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        message = arguments?.getString(ARG_MESSAGE)
        // Without arguments the id falls back to 0.
        dialogId = arguments?.getInt(ARG_ID) ?: 0
        args = arguments?.getBundle(ARG_ADDITIONAL_ARGS)
        // Bundle.getString returns the default when the value is missing or null. A null
        // confirmLabel from newInstance therefore shows R.string.save, and a null cancelLabel
        // shows R.string.cancel.
        val confirmText = arguments?.getString(ARG_CONFIRM, getString(R.string.save))
        val cancelText = arguments?.getString(ARG_CANCEL, getString(R.string.cancel))

        return AlertDialog.Builder(activity)
                .setMessage(message)
                .setNegativeButton(cancelText) { dialog, _ ->
                    onCancelListener?.invoke(dialogId, args)
                    dialog.dismiss()
                }
                .setPositiveButton(confirmText) { dialog, _ ->
                    onConfirmListener?.invoke(dialogId, args)
                    dialog.dismiss()
                }
                .create()
    }

    companion object {
        private val ARG_MESSAGE = "arg_message"
        private val ARG_CONFIRM = "arg_confirm"
        private val ARG_CANCEL = "arg_cancel"
        private val ARG_ID = "arg_id"
        private val ARG_ADDITIONAL_ARGS = "arg_additional_args"

        /**
         * Only the message is required; null labels and a null args Bundle are stored as null,
         * then replaced by defaults or passed through to the listeners as null.
         */
        fun newInstance(dialogId: Int, message: String, confirmLabel: String? = null, cancelLabel: String? = null, args: Bundle? = null): ConfirmDialog {
            val f = ConfirmDialog()
            val bundle = Bundle()
            bundle.putString(ARG_MESSAGE, message)
            bundle.putString(ARG_CONFIRM, confirmLabel)
            bundle.putString(ARG_CANCEL, cancelLabel)
            bundle.putInt(ARG_ID, dialogId)
            bundle.putBundle(ARG_ADDITIONAL_ARGS, args)
            f.arguments = bundle
            return f
        }
    }
}
