/*
 * Shows the user's Twitter lists in a dialog so that one can be picked as a new column. The
 * adapter starts empty. onCreateDialog builds the dialog through the base class, then starts a
 * background fetch through the Twitter client and adds the results to the adapter on the main
 * thread. The fetch subscription is kept in a CompositeSubscription that onDestroy unsubscribes,
 * so a result that arrives after destruction is not delivered.
 */
package it.tallarel.android.fenix2.columns.edit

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
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.data.model.TwitterList
import it.tallarel.android.utils.adapter.BindableListAdapter
import it.tallarel.android.utils.dialog.BaseListDialog
import it.tallarel.android.utils.extension.addTo

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

import timber.log.Timber

class AddListColumnDialog : BaseListDialog<TwitterList>() {

    /**
     * Resolved when the dialog object is constructed, not when it is shown.
     */
    private val twitterClient: TwitterClient = FenixApp.api.twitterClient()
    private val subscriptions = CompositeSubscription()

    override fun getEmptyLabel(): String = getString(R.string.no_lists)
    override fun getTitle() = resources.getString(R.string.add_list_column)

    override fun initAdapter(activity: Activity): AddListAdapter = AddListAdapter(activity)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // defer postpones getLists() until subscription, so the blocking call runs on the io
        // scheduler; Observable.just alone would evaluate it right away on the calling main
        // thread.
        val subscription = Observable.defer { Observable.just(twitterClient.getLists()) }
                .subscribeOn(Schedulers.io())
                .doOnNext { }
                .observeOn(AndroidSchedulers.mainThread()).subscribe(Action1 {
            // The safe call skips the results when adapter is null.
            adapter?.addAll(it)
        }, Action1 {
            // Failures are only logged, and the adapter keeps whatever it already holds.
            Timber.e(it, "Cannot retrieve twitter lists")
        })

        subscription.addTo(subscriptions)
        return dialog
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unsubscribing here keeps a late result from being added to the adapter of a destroyed
        // fragment.
        subscriptions.unsubscribe()
    }

    class AddListAdapter(context: Context) : BindableListAdapter<TwitterList>(context, 0, ArrayList<TwitterList>()) {
        override fun newView(inflater: LayoutInflater, position: Int, container: ViewGroup?): View {
            return inflater.inflate(R.layout.item_simple_text, container, false)
        }

        override fun bindView(item: TwitterList, position: Int, view: View) {
            (view as TextView).setText(item.name)
        }
    }
}
