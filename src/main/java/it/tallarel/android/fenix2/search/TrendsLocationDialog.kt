/*
 * A dialog that lets the user pick a trends location. It fetches the locations on an IO thread,
 * groups them by country and shows them in an expandable list. A tapped child Location goes to the
 * callback, and then the dialog dismisses itself. The load is kept in a CompositeSubscription that
 * is cleared in onDestroy.
 */
package it.tallarel.android.fenix2.search

import android.app.Dialog
import android.os.Bundle
import android.widget.ExpandableListView
import android.widget.ViewAnimator

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.utils.extension.addTo

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

import twitter4j.Location

class TrendsLocationDialog : DialogFragment() {

    private val subscriptions = CompositeSubscription()

    /**
     * If this is unset, tapping a location only dismisses the dialog.
     */
    private var onLocationSelected: ((Location)-> Unit)? = null

    fun setOnLocationSelected(onLocationSelected: (Location) -> Unit) {
        this.onLocationSelected = onLocationSelected
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        val view = activity.layoutInflater.inflate(R.layout.dialog_trends_location, null)
        val locationList = view.findViewById<ExpandableListView>(R.id.location_list)
        val animator = view.findViewById<ViewAnimator>(R.id.content_animator)
        val client = FenixApp.api.twitterClient()
        locationList.setOnChildClickListener { parent, _, groupPosition, childPosition, _ ->
            val location = parent.expandableListAdapter.getChild(groupPosition, childPosition)
            onLocationSelected?.invoke(location as Location)
            dismiss()
            // Returning true marks the child click as handled.
            true
        }
        Observable.defer {
            val locations = client.trendsLocations()
            // Headers are distinct, non-blank country names in sorted order. For example, Italy,
            // blank, Italy, France becomes France, Italy.
            val headers = locations.map { it.countryName }
                    .distinct()
                    .filterNot { it.isBlank() }
                    .sorted()
            // Cities in each country are sorted by name. Locations with a blank country still form
            // a group under that key, but no header names it.
            val items = locations.groupBy { it.countryName }
                    .mapValues { it.value.sortedBy { it.name } }
            Observable.just(Pair(headers, items))
        }.subscribeOn(Schedulers.io())
                .onErrorReturn { Pair<List<String>, Map<String, List<Location>>>(emptyList(), emptyMap()) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    locationList.setAdapter(LocationsAdapter(it.first, it.second))
                    animator.displayedChild = 1
                }
                .addTo(subscriptions)

        val builder = AlertDialog.Builder(requireContext())
                .setView(view)
                .setNegativeButton(R.string.cancel, { _, _ -> })
        return builder.create()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unsubscribes a load that is still running. The composite can still be reused afterwards.
        subscriptions.clear()
    }
}
