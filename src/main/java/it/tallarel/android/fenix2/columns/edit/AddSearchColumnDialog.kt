/*
 * Lets the user choose a search query for a new column, either by typing it into a text field or
 * by tapping one of their saved searches. onCreateDialog inflates a custom layout and wires the
 * Add button and list taps to the listener given through setClickListener. It also starts a
 * background load of saved searches that fills the list on the main thread. Each choice passes a
 * query string to the listener and dismisses the dialog, while the AlertDialog itself adds only a
 * Cancel button. The load subscription is held until onDestroy unsubscribes it.
 */
package it.tallarel.android.fenix2.columns.edit

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.data.model.SavedSearch
import it.tallarel.android.utils.adapter.BindableListAdapter
import it.tallarel.android.utils.extension.addTo

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

import timber.log.Timber

class AddSearchColumnDialog : DialogFragment() {

    /**
     * Optional; when it is unset, choosing a query only closes the dialog.
     */
    private var clickListener: ((String) -> Unit)? = null
    private val twitterClient: TwitterClient = FenixApp.api.twitterClient()
    private val subscriptions = CompositeSubscription()

    fun setClickListener(listener: ((String) -> Unit)?) {
        clickListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated with no parent because AlertDialog.setView attaches the view later.
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_add_search_column, null)
        val field = view.findViewById<EditText>(R.id.query)
        val add = view.findViewById<Button>(R.id.add)
        val list = view.findViewById<ListView>(R.id.list)
        // The title is part of the custom layout rather than being set with AlertDialog.setTitle.
        view.findViewById<TextView>(R.id.title).setText(R.string.add_search_column)

        add.setOnClickListener {
            // Empty input does nothing and keeps the dialog open; text made only of spaces still
            // passes and is sent as it is.
            if (field.text.isNotEmpty()) {
                clickListener?.invoke(field.text.toString())
                dismiss()
            }
        }

        val adapter = AddSearchAdapter(requireContext())
        list.adapter = adapter
        // A tapped saved search sends its stored query unchanged.
        list.setOnItemClickListener { _, _, position, _ ->
            clickListener?.invoke(adapter.getItem(position).query)
            dismiss()
        }

        // defer keeps getSavedSearches() from running until subscription, so the call happens on
        // the io scheduler rather than on the main thread.
        val subscription = Observable.defer { Observable.just(twitterClient.getSavedSearches()) }
                .subscribeOn(Schedulers.io())
                .doOnNext { }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Results are appended to the adapter created in this same onCreateDialog
                    // call.
                    adapter.addAll(it)
                }, {
                    // On failure the list stays empty, but typing a query still works.
                    Timber.e(it, "Cannot retrieve saved searches")
                })
        subscription.addTo(subscriptions)

        return AlertDialog.Builder(requireContext())
                .setView(view)
                .setNegativeButton(R.string.cancel) { dialog: DialogInterface?, which: Int -> }
                .create()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a pending saved-search result from reaching the adapter after the fragment is
        // destroyed.
        subscriptions.unsubscribe()
    }

    /**
     * Rows show only the query text of each saved search.
     */
    class AddSearchAdapter(context: Context) : BindableListAdapter<SavedSearch>(context, 0, ArrayList<SavedSearch>()) {

        override fun bindView(item: SavedSearch, position: Int, view: View) {
            (view as TextView).setText(item.query)
        }

        override fun newView(inflater: LayoutInflater, position: Int, container: ViewGroup?): View {
            return inflater.inflate(R.layout.item_simple_text, container, false)
        }
    }
}
