/*
 * Shows an alert dialog with one text field, prefilled from the text given to newInstance. When
 * Save is pressed, the field's content goes to the callback set through setOnSave; Cancel just
 * closes the dialog.
 */
package it.tallarel.android.fenix2.compose

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText

import androidx.fragment.app.DialogFragment

import it.tallarel.android.fenix2.R

class AltTextDialog : DialogFragment() {

    /**
     * The default callback throws, so setOnSave must be called before the user can press Save.
     */
    private var onSave: (String) -> Unit = { throw NotImplementedError() }

    fun setOnSave(onSave: (String) -> Unit) {
        this.onSave = onSave
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_alt_text, null)
        val editText: EditText = view.findViewById(R.id.text)
        // A null argument leaves the field empty.
        editText.setText(arguments?.getString(ARG_TEXT))

        return AlertDialog.Builder(activity)
            .setView(view)
            .setNegativeButton(R.string.cancel, { _, _ -> })
            .setPositiveButton(R.string.save, { _, _ -> onSave(editText.text.toString()) })
            .create()
    }

    companion object {
        private const val ARG_TEXT = "arg_text"

        fun newInstance(text: String?): AltTextDialog {
            val dialog = AltTextDialog()
            dialog.arguments = Bundle().apply { putString(ARG_TEXT, text) }
            return dialog
        }
    }
}
