/*
 * Base dialog that lists items from a subclass-built adapter inside a ViewAnimator, switching to a
 * labelled empty view whenever the adapter has no items. onCreateDialog builds the view, sets the
 * first child to show and registers a DataSetObserver that repeats that check on each change.
 * Tapping a row passes its position and item to the click listener, then dismisses the dialog. The
 * title, empty label and cancel button come from overridable hooks.
 */
package it.tallarel.android.utils.dialog

import android.app.Activity
import android.app.Dialog
import android.database.DataSetObserver
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import android.widget.ViewAnimator
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import it.tallarel.android.utils.R
import it.tallarel.android.utils.adapter.BindableListAdapter

abstract class BaseListDialog<T> : DialogFragment() {
    private var clickListener: ((Int, T) -> Unit)? = null
    /**
     * Null until onCreateDialog runs, so the show methods do nothing before then.
     */
    private var viewAnimator: ViewAnimator? = null
    protected var adapter: BindableListAdapter<T>? = null

    abstract fun initAdapter(activity: Activity): BindableListAdapter<T>

    fun setClickListener(listener: ((Int, T) -> Unit)?) {
        clickListener = listener
    }

    open fun showCancelButton(): Boolean {
        return true
    }

    open fun getEmptyLabel(): String? {
        return null
    }

    open fun getTitle(): String? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val v = LayoutInflater.from(activity).inflate(R.layout.dialog_base_list, null)
        val list = v.findViewById<ListView>(R.id.list)
        val title = v.findViewById<TextView>(R.id.title)
        val emptyView = v.findViewById<TextView>(R.id.emptyView)
        viewAnimator = v.findViewById(R.id.viewAnimator)

        emptyView.text = getEmptyLabel()

        val dialogTitle = getTitle()

        if (dialogTitle != null) {
            title.text = dialogTitle
            title.visibility = View.VISIBLE
        } else {
            title.visibility = View.GONE
        }

        // A new adapter is built every time the dialog is created.
        adapter = initAdapter(requireActivity())
        // Sets the child to show right away, because the observer only fires on later changes.
        adapter?.let { a ->
            adapterChange(a)
        }
        adapter?.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() {
                super.onChanged()
                adapter?.let { adapterChange(it) }
            }
        })
        list.adapter = adapter

        list.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                onItemClick(position)
            }
        }


        val builder = AlertDialog.Builder(requireActivity())
                .setView(v)

        if (showCancelButton()) {
            // The empty handler is enough, because AlertDialog dismisses itself when a button is
            // pressed.
            builder.setNegativeButton(R.string.cancel) { dialog, which -> }
        }

        return builder.create()

    }

    private fun adapterChange(adapter: BindableListAdapter<T>) {
        if (adapter.isEmpty) showEmptyView() else showList()
    }

    /**
     * The indexes 2 and 1 must match the order of the children inside dialog_base_list.
     */
    private fun showEmptyView() {
        viewAnimator?.displayedChild = 2

    }

    private fun showList() {
        viewAnimator?.displayedChild = 1
    }

    fun onItemClick(position: Int) {
        val item = adapter?.getItem(position)
        // If the adapter returns no item the listener is skipped, but the dialog is still
        // dismissed.
        item?.let { i -> clickListener?.invoke(position, i) }
        dismiss()
    }
}
