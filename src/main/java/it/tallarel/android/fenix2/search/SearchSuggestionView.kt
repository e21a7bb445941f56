/*
 * Shows search suggestions in three groups: saved searches for the current account, local trends
 * and worldwide trends. The groups are built when the view attaches to a window. Saved searches
 * come from the database, while trends are fetched on the io scheduler and delivered on the main
 * thread, where failures become an empty list. Every subscription goes into one composite, which
 * is cleared on detach. The host should install the callbacks through the setters, because the
 * defaults throw.
 */
package it.tallarel.android.fenix2.search

import android.content.Context
import android.location.Location
import android.util.AttributeSet

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.api.twitter.TwitterClient
import it.tallarel.android.fenix2.data.model.SavedSearch
import it.tallarel.android.fenix2.data.store.Hashtags
import it.tallarel.android.fenix2.data.store.SavedSearches
import it.tallarel.android.utils.extension.addTo

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

import twitter4j.GeoLocation
import twitter4j.Trend

class SearchSuggestionView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    private var onQuerySelected: (String) -> Unit = { TODO() }
    private var onDeleteSearch: (SavedSearch) -> Unit = { TODO() }
    private var showLocationChooser: () -> Unit = { TODO() }
    private val adapter = SearchSuggestionAdapter()
    private val subscriptions = CompositeSubscription()
    private val currentAccount = FenixApp.settings.currentAccount
    private val twitterClient = FenixApp.api.twitterClient()
    private val savedSearches = FenixApp.database.savedSearches
    private val hashtags = FenixApp.database.hashtags
    private val trendSelected: (Trend) -> Unit = { onQuerySelected(it.name) }
    private val searchSelected: (String) -> Unit = { onQuerySelected(it) }
    private var localTrends: Group? = null

    fun setOnQuerySelected(onQuerySelected: (String) -> Unit) {
        this.onQuerySelected = onQuerySelected
    }

    fun setOnDeleteSearch(onDeleteSearch: (SavedSearch) -> Unit) {
        this.onDeleteSearch = onDeleteSearch
    }

    fun setShowLocationChooser(showLocationChooser: () -> Unit) {
        this.showLocationChooser = showLocationChooser
    }

    /**
     * Only trends starting with "#" are stored, and the prefix is stripped, so "#android" becomes
     * "android". Every add shares one transaction, which is marked successful only after the loop
     * finishes.
     */
    private fun rememberHashtags(trends: Array<Trend>) {
        hashtags.newTransaction().use {
            trends.filter { it.name.startsWith("#") }
                    .forEach { hashtags.add(it.name.removePrefix("#")) }
            it.markSuccessful()
        }

    }

    fun loadLocalTrends(woid: Int) {
        // defer runs the blocking client call and the database writes at subscription time on the
        // io thread, not on the caller's thread.
        Observable.defer {
            val trends = twitterClient.localTrends(woid)
            rememberHashtags(trends)
            Observable.just(trends)
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn { emptyArray() }
                .subscribe {
                    // localTrends is assigned only in onAttachedToWindow. Results that arrive
                    // before the view is attached are therefore dropped.
                    localTrends?.setLoading(false)
                    localTrends?.update(it.map { TrendSuggestion(it, trendSelected) })
                }
                .addTo(subscriptions)
    }

    /**
     * This is the same pipeline as the woid overload. Here the client returns a list, which is
     * converted to an array only for rememberHashtags.
     */
    fun loadLocalTrends(location: Location) {
        val geo = GeoLocation(location.latitude, location.longitude)
        Observable.defer {
            val trends = twitterClient.localTrends(geo)
            rememberHashtags(trends.toTypedArray())
            Observable.just(trends)
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn { emptyList() }
                .subscribe {
                    localTrends?.setLoading(false)
                    localTrends?.update(it.map { TrendSuggestion(it, trendSelected) })
                }
                .addTo(subscriptions)
    }

    /**
     * Replaces the local trends with a single entry that invokes showLocationChooser.
     */
    fun locationNotAvailable() {
        localTrends?.setLoading(false)
        localTrends?.update(listOf(ChooseLocationSuggestion(showLocationChooser)))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Fresh groups are created on every attach, and all of them share the one adapter.
        val savedSearchesGroup = Group(context.getString(R.string.saved_searches), emptyList(), adapter)
        localTrends = Group(context.getString(R.string.trends), emptyList(), adapter)
        val globalTrends = Group(context.getString(R.string.worldwide_trends), emptyList(), adapter)

        savedSearches.get(currentAccount.id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // An empty result hides the group instead of showing an empty list.
                    if (it.isEmpty()) {
                        savedSearchesGroup.hide()
                    } else {
                        savedSearchesGroup.setLoading(false)
                        savedSearchesGroup.update(it.map { SavedSearchSuggestion(it, searchSelected, onDeleteSearch) })
                    }
                }.addTo(subscriptions)

        // Worldwide trends are not passed to rememberHashtags, so their hashtags are never stored.
        Observable.defer { Observable.just(twitterClient.globalTrends()) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn { emptyArray() }
                .subscribe {
                    globalTrends.setLoading(false)
                    globalTrends.update(it.map { TrendSuggestion(it, trendSelected) })
                }
                .addTo(subscriptions)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // clear() keeps the composite usable if the view is attached again
        subscriptions.clear()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // onFinishInflate runs only for views inflated from XML. A view built in code never gets a
        // layout manager or adapter here.
        layoutManager = LinearLayoutManager(context)
        setAdapter(adapter)
    }
}
