/*
 * Shows a dialog with one text field and hands the entered text to onAddFilter when the positive
 * button is pressed; cancelling does nothing.
 */
package it.tallarel.android.fenix2.filters

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import it.tallarel.android.fenix2.R

class FilterWordDialog : DialogFragment() {

    /**
     * Defaults to a no-op; the activity assigns it before showing the dialog.
     */
    var onAddFilter: (String) -> Unit = {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        val layout = LayoutInflater.from(activity).inflate(R.layout.dialog_create_filter, null)
        val keywords: EditText = layout.findViewById(R.id.keywords)
        val dialog = AlertDialog.Builder(requireContext())
            .setView(layout)
            .setPositiveButton(R.string.add) { _, _ ->
                onAddFilter(keywords.text.toString())
            }
            .setNegativeButton(R.string.cancel) { _, _ -> }
            .create()
        return dialog
    }

    override fun onDestroy() {
        super.onDestroy()
    }

}
