/*
 * Fetches trends for the column's location, or global trends when it has none, and saves them
 * under that same id. It returns a Result holding null.
 */
package it.tallarel.android.fenix2.columns.trends

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.sync.Updater
import timber.log.Timber

class LocalTrendsUpdater(private val column: Column) : Updater<Long>() {
    override fun update(skipRateLimit: Boolean): Result<Long> {
        // -1 means no location and selects the global request.
        val locationId = column.locationId ?: -1
        val trends = if (locationId != -1) {
            Timber.d("Loading trends for location $locationId")
            FenixApp.api.twitterClient().localTrends(locationId)
        } else {
            Timber.d("Loading global trends")
            FenixApp.api.twitterClient().globalTrends()
        }
        FenixApp.database.trends.update(trends, locationId)
        return Result(null)
    }
}
