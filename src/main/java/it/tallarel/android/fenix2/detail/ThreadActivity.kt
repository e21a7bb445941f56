/*
 * Shows a tweet thread as a list. start() puts the tweet into the intent, and onCreate reads it
 * back, wires a ThreadAdapter into the Container and starts a ThreadPresenter. The presenter
 * answers through the View methods: it fills the list, opens dialogs, runs entity routes or
 * navigates to other screens. Adapter events flow back to the presenter.
 */
package it.tallarel.android.fenix2.detail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import im.ene.toro.widget.Container
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.tweet.actions.EntityActionsDialog
import it.tallarel.android.fenix2.tweet.entities.DisplayEntityRoute
import it.tallarel.android.fenix2.tweet.entities.MediaEntityRoute
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.user.UserProfileActivity
import it.tallarel.android.fenix2.util.applyCurrentTheme
import it.tallarel.android.fenix2.widget.BetterViewAnimator
import it.tallarel.android.utils.view.SwipeToCloseHelper

class ThreadActivity: AppCompatActivity(), ThreadPresenter.View {

    companion object {

        /**
         * Stores the tweet under the "tweet" key, the same key onCreate reads back with
         * getParcelableExtra.
         */
        fun start(context: Context, tweet: Tweet) {
            val intent = Intent(context, ThreadActivity::class.java)
                    .apply {
                        putExtra("tweet", tweet)
                    }
            context.startActivity(intent)
        }
    }

    private lateinit var presenter: ThreadPresenter
    private lateinit var adapter: ThreadAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        // This runs before super.onCreate and setContentView, so whatever theme it applies is in
        // place when the layout inflates.
        applyCurrentTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_thread)
        SwipeToCloseHelper.attach(this)

        val tweet: Tweet? = intent.getParcelableExtra("tweet")
        val animator = findViewById<BetterViewAnimator>(R.id.contentAnimator)
        // The animator shows its first child until showThread switches it to the second.
        animator.displayedChild = 0

        // The listener lambda reads presenter only when an event fires. That happens after
        // presenter is assigned below, so the lateinit is set by then.
        adapter = ThreadAdapter(
                onColumnEventListener = { presenter.onColumnEvent(it) },
                onPeekListener = { }
        )
        findViewById<Container>(R.id.threadView).apply {
            layoutManager = LinearLayoutManager(this@ThreadActivity)
            adapter = this@ThreadActivity.adapter
        }
        // tweet!! throws if the intent lacks the "tweet" extra, so the activity must be opened
        // through start.
        presenter = ThreadPresenter(
                view = this,
                tweet = tweet!!
        ).also { it.start() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the presenter started in onCreate.
        presenter.stop()
    }

    override fun showEntityActions(entity: DisplayEntity, tweet: Tweet) {
        EntityActionsDialog.create(entity, tweet).show(supportFragmentManager, null)
    }

    /**
     * A null route is ignored.
     */
    override fun routeEntity(route: DisplayEntityRoute?) {
        route?.run(this)
    }

    override fun routeEntity(route: MediaEntityRoute?) {
        route?.run(this)
    }

    override fun showThread(thread: List<Tweet>) {
        adapter.setThread(thread)
        findViewById<BetterViewAnimator>(R.id.contentAnimator).displayedChild = 1
    }

    override fun navigateToTweet(tweet: Tweet) {
        TweetDetailActivity.start(this, tweet)
    }

    override fun navigateToUser(user: User) {
        UserProfileActivity.start(this, user)
    }
}
