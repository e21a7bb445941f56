/*
 * Offers every Column.Type as a choice in a list dialog titled with the add-new-column string.
 * initAdapter gives the full set of enum values to AddColumnAdapter, which inflates one simple
 * text row per item and fills it with a localized label that getLabel picks for the type.
 */
package it.tallarel.android.fenix2.columns.edit

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.StringRes

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.utils.adapter.BindableListAdapter
import it.tallarel.android.utils.dialog.BaseListDialog

class AddColumnDialog : BaseListDialog<Column.Type>() {

    override fun getTitle() = resources.getString(R.string.add_new_column)

    override fun initAdapter(activity: Activity): AddColumnAdapter {
        // values() returns the constants in declaration order, so the rows follow that order and
        // any new constant is offered without changes here.
        return AddColumnAdapter(activity, Column.Type.values().asList())
    }

    class AddColumnAdapter(context: Context, items: List<Column.Type>) : BindableListAdapter<Column.Type>(context, 0, items) {
        override fun newView(inflater: LayoutInflater, position: Int, container: ViewGroup?): View {
            return inflater.inflate(R.layout.item_simple_text, container, false)
        }

        override fun bindView(item: Column.Type?, position: Int, view: View?) {
            // A null item leaves the row as inflated; the cast relies on the root of
            // item_simple_text being a TextView.
            item?.let { (view as TextView).setText(getLabel(it)) }
        }

        @StringRes
        private fun getLabel(type: Column.Type): Int {
            // The when is an exhaustive expression with no else branch, so adding a Column.Type
            // constant will not compile until it gets a label here.
            return when (type) {
                Column.Type.TIMELINE -> R.string.timeline
                Column.Type.MENTIONS -> R.string.mentions
                Column.Type.ACTIVITY -> R.string.activity
                Column.Type.INTERACTION_ONLY -> R.string.interactions
                Column.Type.LIKES -> R.string.likes
                Column.Type.LIST -> R.string.list
                Column.Type.SEARCH -> R.string.search
                Column.Type.MESSAGES -> R.string.messages
                Column.Type.FAVORITE_USERS -> R.string.favorites
                Column.Type.LOCAL_TRENDS -> R.string.trends
                Column.Type.USER_TIMELINE -> R.string.user_timeline
                Column.Type.BOOKMARKS -> R.string.bookmarks
            }
        }
    }
}
