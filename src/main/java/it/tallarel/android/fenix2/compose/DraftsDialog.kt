/*
 * Adds draft loading to BaseListDialog, which supplies the list, title and empty label.
 * onCreateDialog subscribes to the drafts query, which emits again whenever the drafts table
 * changes. Each emission replaces the adapter's whole contents on the main thread. The
 * subscription is ended in onDestroy.
 */
package it.tallarel.android.fenix2.compose

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Draft
import it.tallarel.android.utils.adapter.BindableListAdapter
import it.tallarel.android.utils.dialog.BaseListDialog
import it.tallarel.android.utils.extension.addTo

import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.CompositeSubscription

import timber.log.Timber

/**
 * Lists the saved drafts, newest first, by their text. A click hands the draft to the click
 * listener and closes the dialog; the list follows the drafts table while the dialog is open.
 */
class DraftsDialog : BaseListDialog<Draft>() {

    /**
     * unsubscribe, not clear, is called on destroy, so this holder is not reused afterwards.
     */
    private val subscriptions = CompositeSubscription()

    override fun getEmptyLabel(): String = getString(R.string.no_drafts)
    override fun getTitle(): String = getString(R.string.drafts)

    override fun initAdapter(activity: Activity): DraftsAdapter = DraftsAdapter(activity)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // A new subscription is made each time onCreateDialog runs.
        FenixApp.database.drafts.get()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // If the adapter is null, that emission is dropped.
                    adapter?.clear()
                    adapter?.addAll(it)
                }, {
                    // An error is only logged. It ends the stream, so the list keeps what it last
                    // showed and stops following the table.
                    Timber.e(it, "Cannot load drafts")
                })
                .addTo(subscriptions)
        return dialog
    }

    override fun onDestroy() {
        super.onDestroy()
        subscriptions.unsubscribe()
    }

    /**
     * Starts empty and is filled by the drafts query.
     */
    class DraftsAdapter(context: Context) : BindableListAdapter<Draft>(context, 0, ArrayList<Draft>()) {
        /**
         * The root of item_simple_text must be a TextView, because bindView casts the row to one.
         */
        override fun newView(inflater: LayoutInflater, position: Int, container: ViewGroup?): View {
            return inflater.inflate(R.layout.item_simple_text, container, false)
        }

        override fun bindView(item: Draft, position: Int, view: View) {
            (view as TextView).text = item.statusUpdate.text
        }
    }
}
