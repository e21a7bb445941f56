/*
 * Shows a form asking for a list name, a description and a public flag, and passes those three
 * values to the onCreate callback when the add button is pressed.
 */
package it.tallarel.android.fenix2.lists

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import it.tallarel.android.fenix2.R

class CreateListDialog : DialogFragment() {

    /**
     * Receives the name, the description and the public state, in that order; the default body
     * throws NotImplementedError, so the host assigns this before the dialog can be confirmed.
     */
    var onCreate : (String, String, Boolean) -> Unit = { _, _, _ -> TODO() }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        @SuppressLint("InflateParams")
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_create_list, null)
        val name = view.findViewById<EditText>(R.id.name)
        val description = view.findViewById<EditText>(R.id.description)
        val public = view.findViewById<CheckBox>(R.id.public_list)

        return AlertDialog.Builder(requireContext())
            .setView(view)
            .setPositiveButton(R.string.add) { _, _ ->
                onCreate(name.text.toString(), description.text.toString(), public.isChecked)
                dismiss()
            }
            .setNegativeButton(R.string.cancel) { _, _ ->  }
            .create()
    }
}
