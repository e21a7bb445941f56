/*
 * Shows a plain-text diagnostics screen. It fills one text view with row counts from the app
 * database, one line for each pending scheduled job, and the last background sync, settings sync
 * and trim times. Everything is read once in onCreate, so the figures do not update while the
 * screen stays open.
 */
package it.tallarel.android.fenix2.settings

import android.app.job.JobScheduler
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import kotlinx.android.synthetic.main.activity_stats.*

class StatsActivity : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_stats)

        val jobSchedule = getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

        // The job intervals are converted from milliseconds to minutes with integer division, so
        // 900000 shows as 15min and anything under a minute shows as 0min. A null timestamp prints
        // as "never".
        stats.text = """
# tweets = ${FenixApp.database.tweetStore.totalCount()}
# quoted tweets = ${FenixApp.database.tweetStore.quotedTotalCount()}
# activity = ${FenixApp.database.activities.totalCount()}
# mentions = ${FenixApp.database.mentions.totalCount()}
# fav timeline = ${FenixApp.database.favoriteUsers.timelineCount}
# users = ${FenixApp.database.userStore.totalCount()}
# friends = ${FenixApp.database.userStore.friendsTotalCount()}
# web previews = ${FenixApp.database.webPreviews.totalCount()}

${jobSchedule.allPendingJobs.map {
            "job ${it.id} ${it.intervalMillis/1000/60}min ${it.maxExecutionDelayMillis/1000/60}min"
        }.joinToString("\n\n")}

Last account sync = ${FenixApp.syncStatus.lastBackgroundSync ?: "never"}
Last settings sync = ${FenixApp.syncStatus.lastBackgroundSettingsSync ?: "never"}
Last trim = ${FenixApp.syncStatus.lastTrim ?: "never"}

        """
    }
}
