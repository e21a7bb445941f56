/*
 * Runs the search screen: a search view drives user suggestions while the user types, and drives
 * tabbed result pages once a query is submitted. The search view's text events are shared into two
 * streams: unsubmitted text is debounced into user suggestions, and submitted non-blank text sets
 * currentQuery, switches the UI into results mode and is handed to SearchColumnAdapter. search()
 * runs a query from code by setting the text and submitting it, so it goes through the same
 * submitted stream. Local trends use a stored location when there is one; otherwise they need the
 * coarse location permission and a GoogleApiClient, which is connected in onStart and disconnected
 * in onStop. Menu actions save the last submitted query as a column or as a saved search, with the
 * work done on the io scheduler.
 */
package it.tallarel.android.fenix2.search

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.DataSetObserver
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.material.appbar.AppBarLayout
import com.jakewharton.rxbinding.widget.RxSearchView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.api.twitter.deleteSearch
import it.tallarel.android.fenix2.api.twitter.toggleLike
import it.tallarel.android.fenix2.columns.updater.ColumnUpdater
import it.tallarel.android.fenix2.compose.ComposeActivity
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.SavedSearch
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.peek.PeekAction
import it.tallarel.android.fenix2.tweet.entities.MediaEntityDownloader
import it.tallarel.android.fenix2.tweet.entities.media.share
import it.tallarel.android.fenix2.tweet.entities.routeEntity
import it.tallarel.android.fenix2.util.applyCurrentTheme
import it.tallarel.android.fenix2.util.hideKeyboard
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.utils.extension.addTo
import it.tallarel.android.utils.extension.shortToast
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_search.*
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription
import timber.log.Timber

class SearchActivity : AppCompatActivity() {

    companion object {

        private const val INITIAL_QUERY = "initial_query"

        /**
         * Indexes of the viewAnimator children; the users-suggestions callbacks also reuse
         * VIEW_SUGGESTIONS and VIEW_RESULTS as viewPager page positions.
         */
        private const val VIEW_SUGGESTIONS = 0
        private const val VIEW_USERS_SUGGESTIONS = 1
        private const val VIEW_RESULTS = 2

        /**
         * A null or blank query adds no extra, so onCreate reads null and schedules no initial
         * search; for example "  " opens an empty search screen.
         */
        fun start(context: Context, query: String? = null) {
            val intent = Intent(context, SearchActivity::class.java)
            if (!query.isNullOrBlank()) {
                intent.putExtra(INITIAL_QUERY, query)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Request code sent to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private var PERMISSIONS_ACCESS_COARSE_LOCATION = 0

    private var googleApiClient: GoogleApiClient? = null

    private var currentQuery: String? = null
    /**
     * These are read when the activity is constructed, so the account and client stay fixed for
     * the activity's whole life.
     */
    private val currentAccount = FenixApp.settings.currentAccount
    private val twitterClient = FenixApp.api.twitterClient()
    private val mediaEntityDownloader = MediaEntityDownloader(this)
    /**
     * Holds the search view stream subscriptions made in onCreate so that onDestroy can cancel
     * them together.
     */
    private val uiSubscriptions = CompositeSubscription()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView so that the inflated views
        // pick it up.
        applyCurrentTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)

        searchView.queryHint = getString(R.string.search_hint)
        searchView.inputType = android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS
        searchView.imeOptions = searchView.imeOptions or
            EditorInfo.IME_ACTION_SEARCH or
            EditorInfo.IME_FLAG_NO_EXTRACT_UI or
            EditorInfo.IME_FLAG_NO_FULLSCREEN

        searchSuggestions.setOnQuerySelected { query -> search(query) }
        searchSuggestions.setOnDeleteSearch { search ->
            deleteSearch(search)
        }
        searchSuggestions.setShowLocationChooser {
            showTrendsLocationDialog()
        }

        // A zero duration makes switching between suggestions, user suggestions and results
        // instant.
        viewAnimator.inAnimation.duration = 0
        viewAnimator.outAnimation.duration = 0

        usersSuggestions.setSearchUsers {
            viewPager.currentItem = VIEW_RESULTS
            search(searchView.query.toString())
        }

        usersSuggestions.setSearchTweets {
            viewPager.currentItem = VIEW_SUGGESTIONS
            search(searchView.query.toString())
        }

        // Each change to the user-suggestion data puts the screen back in typing mode: the tabs
        // are hidden, the toolbar is pinned (scroll flags 0) and the compose button is hidden. An
        // empty adapter falls back to the general suggestions. Only a submitted query switches the
        // screen back to results.
        usersSuggestions.suggestionsAdapter.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() {
                tabs.gone()
                (toolbar.layoutParams as AppBarLayout.LayoutParams)
                    .scrollFlags = 0
                composeButton.hide()

                if (usersSuggestions.suggestionsAdapter.isEmpty) {
                    viewAnimator.displayedChild = VIEW_SUGGESTIONS
                } else {
                    viewAnimator.displayedChild = VIEW_USERS_SUGGESTIONS
                }
            }
        })

        // share() lets the suggestion chain and the submission chain use one listener on
        // searchView instead of two.
        val searchViewEvents = RxSearchView.queryTextChangeEvents(searchView).share()

        // Only typing reaches this chain, never submissions. Typing "abc" within 300 ms produces
        // one suggestion request for "abc", and an event equal to the previous one is dropped.
        searchViewEvents.filter { event -> !event.isSubmitted }
            .debounce(300, TimeUnit.MILLISECONDS)
            .distinctUntilChanged()
            .subscribe { event ->
                usersSuggestions.showSuggestions(event.queryText().toString())
            }
            .addTo(uiSubscriptions)

        // A blank submission is filtered out, so it leaves currentQuery and the results view as
        // they were.
        val queryEvents = searchViewEvents
            .filter { event -> event.isSubmitted && !event.queryText().isBlank() }
            .map { event -> event.queryText().toString() }
            .doOnNext { query ->
                Timber.d("SEARCHING! $query")
                currentQuery = query

                tabs.visible()
                viewAnimator.displayedChild = VIEW_RESULTS
                hideKeyboard(searchView)

                // Invalidating the menu makes onCreateOptionsMenu run again, so the add-column and
                // save-search items become visible now that the search view has text.
                supportInvalidateOptionsMenu()
                usersSuggestions.clearSuggestions()
                composeButton.show()

                (toolbar.layoutParams as AppBarLayout.LayoutParams)
                    .scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                    AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or
                    AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
            }
            .share()

        // queryEvents is shared, so the doOnNext side effects above run once per submission no
        // matter how many subscribers the adapter attaches.
        val adapter = SearchColumnAdapter(
            context = this,
            querySubmission = queryEvents,
            onPeek = { event -> viewPager.peekLayout.show(event) }
        )

        viewPager.adapter = adapter
        // Keeps two pages on each side of the current page alive instead of recreating them.
        viewPager.offscreenPageLimit = 2
        tabs.setupWithViewPager(viewPager)

        // Each peek action needs its entity or tweet; when that value is null, the action does
        // nothing.
        viewPager.setOnPeekAction { action ->
            when (action) {
                is PeekAction.OpenImage -> {
                    val entity = action.entity
                    val tweet = action.tweet
                    if (entity != null && tweet != null) {
                        routeEntity(entity, tweet)?.run(this)
                    }
                }
                is PeekAction.SaveImage -> {
                    val entity = action.entity
                    if (entity != null) {
                        mediaEntityDownloader.save(entity)
                    }
                }
                is PeekAction.ShareImage -> {
                    val entity = action.entity
                    if (entity != null) {
                        entity.share(this)
                    }
                }
                is PeekAction.LikeTweet -> {
                    val tweet = action.tweet
                    if (tweet != null) {
                        toggleLike(tweet)
                    }
                }

            }
        }

        // Run the initial query once, after the adapter's first update
        val initialQuery = intent.getStringExtra(INITIAL_QUERY)
        if (initialQuery != null) {
            adapter.setOnFinishUpdate {
                // The handler removes itself first, so later adapter updates do not run the
                // initial query again.
                adapter.setOnFinishUpdate(null)
                search(initialQuery)
            }
        }

        // The code treats -1 as "no stored location". Any other value is a woeid saved by the
        // trends location dialog.
        val trendsLocation = FenixApp.settings.trendsLocation
        if (trendsLocation != -1) {
            searchSuggestions.loadLocalTrends(trendsLocation)
        } else {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(android.Manifest.permission.ACCESS_COARSE_LOCATION),
                    PERMISSIONS_ACCESS_COARSE_LOCATION)
            } else {
                // When permission is already granted, the client is only built here; onStart,
                // which runs after onCreate, connects it.
                initLocation()
            }
        }

        composeButton.setOnClickListener {
            // With no submitted query yet, the compose screen opens with an empty string.
            ComposeActivity.start(this, currentQuery ?: "")
        }
    }

    /**
     * Submitting with setQuery(..., true) sends a submitted event, so this query goes through
     * queryEvents exactly like pressing search on the keyboard.
     */
    fun search(query: String) {
        searchView.setQuery(query, true)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.activity_search, menu)

        // Visibility depends on the text currently in searchView. The two actions themselves use
        // currentQuery, which holds the last submitted query.
        val hasQuery = searchView.query.isNotEmpty()
        menu?.findItem(R.id.action_add_column)?.isVisible = hasQuery
        menu?.findItem(R.id.action_save_search)?.isVisible = hasQuery
        return true
    }

    override fun onDestroy() {
        // Cancels the search view streams before the views are torn down.
        uiSubscriptions.unsubscribe()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_add_column -> addAsColumn()
            R.id.action_save_search -> saveCurrentSearch()
            R.id.action_select_trends_location -> {
                showTrendsLocationDialog()
            }
        }
        // The result of super is returned even for the items handled above.
        return super.onOptionsItemSelected(item)
    }

    /**
     * The column is stored right away on the calling thread. The copy made with the id returned by
     * addColumn is what the updater and updateLastReadId receive. Does nothing when no query has
     * been submitted.
     */
    private fun addAsColumn() {
        val currentQuery = currentQuery
        if (currentQuery != null) {
            val column = Column(
                accountId = currentAccount.id,
                type = Column.Type.SEARCH,
                query = currentQuery
            )

            val columnStore = FenixApp.database.columnStore
            val columnId = columnStore.addColumn(column)

            shortToast(getString(R.string.column_added, currentQuery))

            // defer runs the update only when the chain is subscribed, which happens on the io
            // scheduler. Success is ignored and errors are only logged. The subscription is not
            // added to uiSubscriptions, so onDestroy does not cancel it.
            Observable.defer {
                val tweetStore = FenixApp.database.tweetStore
                val userStore = FenixApp.database.userStore
                val filters = FenixApp.database.filters
                val updater = ColumnUpdater.create(column.copy(id = columnId),
                    twitterClient,
                    tweetStore,
                    userStore,
                    filters)

                val result = updater.update()
                // The last read id is written only when the update returns a non-null result.
                val updated = result.result?.let {
                    columnStore.updateLastReadId(column.copy(id = columnId), it)
                }

                Observable.just(updated)
            }
                .subscribeOn(Schedulers.io())
                .subscribe({ }, { exception ->
                    Timber.e(exception, "Cannot update column")
                })
        }
    }


    private fun saveCurrentSearch() {
        val currentQuery = currentQuery
        if (currentQuery != null) {
            // The network save and the database insert both run on io; the toast is shown on the
            // main thread, whether it reports success or failure.
            Observable.defer {
                val search = twitterClient.saveSearch(currentQuery)
                FenixApp.database.savedSearches.add(search)
                Observable.just(search)
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ search ->
                    shortToast(getString(R.string.search_saved, search.query))
                }, {
                    shortToast(R.string.cannot_save_search)
                })
        }
    }

    private fun deleteSearch(savedSearch: SavedSearch) {
        // Calls the imported top-level deleteSearch with the saved search's id. This is not a
        // recursive call to this method.
        deleteSearch(savedSearch.id, twitterClient, FenixApp.database.savedSearches)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Timber.d("Search deleted $savedSearch")
            }, { exception ->
                Timber.e(exception, "Cannot delete search")
            })
    }

    /**
     * Takes the ViewPager child at the index of the current item and refreshes the tweet only when
     * that child is a TweetsSearchView.
     */
    fun toggleLike(tweet: Tweet) {
        val tweetStore = FenixApp.database.tweetStore
        val mentions = FenixApp.database.mentions
        toggleLike(tweet, currentAccount.id, twitterClient, tweetStore, mentions)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                val view = viewPager.getChildAt(viewPager.currentItem)
                if (view is TweetsSearchView) {
                    view.updateTweet(result)
                }
            }) { exception ->
                Timber.e(exception, "Cannot toggle like")
            }
    }

    private val connectionCallback = object : GoogleApiClient.ConnectionCallbacks {
        // The lint check is suppressed because initLocation, the only place this callback is
        // registered, is reached only after the permission check or a granted request.
        @SuppressLint("MissingPermission")
        override fun onConnected(connectionHint: Bundle?) {
            // The last known location can be null, for example when no fix is cached; trends then
            // report that no location is available.
            val lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient)
            if (lastLocation != null) {
                searchSuggestions.loadLocalTrends(lastLocation)
            } else {
                searchSuggestions.locationNotAvailable()
            }
        }

        override fun onConnectionSuspended(cause: Int) {
        }

    }

    private val connectionFailed = object : GoogleApiClient.OnConnectionFailedListener {
        override fun onConnectionFailed(result: ConnectionResult) {
            Timber.w("Google API client connection failed")
            searchSuggestions.locationNotAvailable()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PERMISSIONS_ACCESS_COARSE_LOCATION -> {
                // An empty grantResults is treated the same as a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initLocation()
                    // onStart has already run by the time the grant arrives, so the new client has
                    // to be connected here.
                    googleApiClient?.connect()
                } else {
                    searchSuggestions.locationNotAvailable()
                }
            }
        }
    }

    /**
     * Only builds the client and registers the callbacks; connecting is left to onStart or to the
     * permission result.
     */
    private fun initLocation() {
        googleApiClient = GoogleApiClient.Builder(this)
            .addConnectionCallbacks(connectionCallback)
            .addOnConnectionFailedListener(connectionFailed)
            .addApi(LocationServices.API).build()
    }

    override fun onStart() {
        // Does nothing while no client has been built, for example when a stored trends location
        // was used.
        googleApiClient?.connect()
        super.onStart()
    }

    override fun onStop() {
        googleApiClient?.disconnect()
        super.onStop()
    }

    private fun showTrendsLocationDialog() {
        val dialog = TrendsLocationDialog()
        dialog.setOnLocationSelected { location ->
            FenixApp.settings.trendsLocation = location.woeid
            searchSuggestions.loadLocalTrends(location.woeid)
        }
        dialog.show(supportFragmentManager, "TrendsLocationDialog")
    }

}
