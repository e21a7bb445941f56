/*
 * Dialog fragment that shows the theme accent colors in a three-column grid, with the saved main
 * color checked. Picking a color passes its index to the listener from setOnColorSelected and then
 * closes the dialog.
 */
package it.tallarel.android.fenix2.settings

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.theme.themeAccents

class MainColorSelectionDialog : DialogFragment() {

    private var onColorSelected: (Int) -> Unit = { TODO() }

    fun setOnColorSelected(listener: (Int) -> Unit) {
        onColorSelected = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The parent is null because AlertDialog supplies the container through setView.
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_main_color_selection, null).apply {
            val list = findViewById<RecyclerView>(R.id.list)
            // The reported index is a position in themeAccents, the same scale as
            // currentMainColor.
            list.adapter = MainColorAdapter(themeAccents, FenixApp.settings.currentMainColor) {
                onColorSelected(it)
                dismiss()
            }
            list.layoutManager = GridLayoutManager(activity, 3)
        }
        return AlertDialog.Builder(requireContext())
                .setView(view)
                .create()
    }
}
