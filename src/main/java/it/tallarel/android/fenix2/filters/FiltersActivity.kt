/*
 * Shows the user's mute filters grouped by kind and lets the user add keywords and delete entries.
 * It creates one adapter and four groups, which register themselves with it in construction order,
 * and then subscribes to the filter store. On the main thread, each emission is split by subclass
 * into the groups and switches the screen between the list and an empty view. Adding goes through
 * a dialog and deleting maps a row back to its filter id, and both write to the store rather than
 * to the groups.
 */
package it.tallarel.android.fenix2.filters

import android.os.Bundle
import android.view.MenuItem
import android.widget.ViewAnimator

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.applyCurrentTheme
import it.tallarel.android.utils.extension.addTo

import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.CompositeSubscription

class FiltersActivity : AppCompatActivity() {

    private val subscriptions = CompositeSubscription()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so it is in place before any view is
        // inflated.
        applyCurrentTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filters)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.title = getString(R.string.mute_filters)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val filters = FenixApp.database.filters
        val adapter = FilterAdapter()
        findViewById<RecyclerView>(R.id.list).adapter = adapter
        findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(this)

        val onAddFilter: (String) -> Unit = {
            filters.add(Filter.Keyword(keyword = it))
        }

        // Maps the row's current adapter position back to its filter; a null result, as for the
        // footer, deletes nothing.
        val onDelete: (RecyclerView.ViewHolder) -> Unit = {
            val filter = adapter.get(it.adapterPosition)
            if (filter != null) {
                filters.delete(filter.id)
            }
        }

        // Construction order is display order, since each Group adds itself to the adapter in its
        // init; every group starts empty and so takes no rows until the first emission.
        val words = Group(getString(R.string.muted_words), emptyList(), adapter, onDelete)
        val hashtags = Group(getString(R.string.muted_hashtags), emptyList(), adapter, onDelete)
        val users = Group(getString(R.string.muted_users), emptyList(), adapter, onDelete)
        val clients = Group(getString(R.string.muted_clients), emptyList(), adapter, onDelete)

        filters.getFilters()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Each group receives only its own subclass, so one emission refreshes all four
                // sections together.
                words.update(it.filterIsInstance<Filter.Keyword>())
                hashtags.update(it.filterIsInstance<Filter.Hashtag>())
                users.update(it.filterIsInstance<Filter.User>())
                clients.update(it.filterIsInstance<Filter.Client>())
                // Child 1 is shown when the store holds no filters of any kind, child 0 otherwise.
                findViewById<ViewAnimator>(R.id.viewAnimator)
                    .setDisplayedChild(if (it.isEmpty()) 1 else 0)
            }
            .addTo(subscriptions)

        findViewById<FloatingActionButton>(R.id.addFilter)
            .setOnClickListener {
                FilterWordDialog().apply {
                    this.onAddFilter = onAddFilter
                    show(supportFragmentManager, "FilterWordDialog")
                }
            }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing drops the store subscription so later emissions no longer reach this activity's
        // views.
        subscriptions.clear()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow simply finishes the activity.
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

}
