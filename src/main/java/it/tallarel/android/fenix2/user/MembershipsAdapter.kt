/*
 * Binds each ListMembership to a row showing the list name and a checkbox, and writes checkbox
 * changes straight into the entry's isMember. Since items is the very list the dialog reads on
 * save, edits reach onSave with no extra copy step.
 */
package it.tallarel.android.fenix2.user

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import it.tallarel.android.fenix2.R
import it.tallarel.android.utils.adapter.BindableListAdapter

class MembershipsAdapter(context: Context, val items: List<ManageUserListsDialog.ListMembership>) : BindableListAdapter<ManageUserListsDialog.ListMembership>(context, R.layout.view_list_membership_row, items) {
    override fun bindView(item: ManageUserListsDialog.ListMembership, position: Int, view: View) {
        val label = view.findViewById<TextView>(R.id.label)
        val box = view.findViewById<CheckBox>(R.id.checkbox)
        // The listener is set before the checked state, so on a recycled view the write fired by
        // isChecked stores this item's own value instead of changing the previous row's item.
        box.setOnCheckedChangeListener { buttonView, isChecked ->
            getItem(position).isMember = isChecked
        }
        label.text = item.list.name
        box.isChecked = item.isMember
    }

    override fun newView(inflater: LayoutInflater, position: Int, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.view_list_membership_row, container, false)
        val box = view.findViewById<CheckBox>(R.id.checkbox)
        // A tap anywhere on the row toggles the box, which fires the listener set in bindView.
        view.setOnClickListener { box.isChecked = !box.isChecked }
        return view
    }

}
