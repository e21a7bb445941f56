/*
 * Shows one Twitter list as a two-tab pager under a toolbar titled with the list name, and handles
 * the actions fired from the peek layout. The list arrives as a parcelable extra that start writes
 * and the activity reads lazily on first use. Page views send peek events to the pager's peek
 * layout. The chosen action is routed to liking, saving, opening or sharing, and a like result is
 * pushed back into the visible page.
 */
package it.tallarel.android.fenix2.lists

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.api.twitter.toggleLike
import it.tallarel.android.fenix2.data.model.TwitterList
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.peek.PeekAction
import it.tallarel.android.fenix2.tweet.BaseTweetsView
import it.tallarel.android.fenix2.tweet.entities.MediaEntityDownloader
import it.tallarel.android.fenix2.tweet.entities.routeEntity
import it.tallarel.android.fenix2.tweet.entities.media.share
import it.tallarel.android.fenix2.util.applyCurrentTheme
import it.tallarel.android.utils.extension.shortToast

import kotlinx.android.synthetic.main.activity_twitter_list.*

import rx.android.schedulers.AndroidSchedulers

import timber.log.Timber

class TwitterListActivity : AppCompatActivity() {

    /**
     * This reads the same "list" key that start writes. The !! makes a launch without that extra
     * fail on first access, which onCreate triggers when it sets the title.
     */
    private val list: TwitterList by lazy { intent.getParcelableExtra<TwitterList>("list")!! }
    private val mediaEntityDownloader = MediaEntityDownloader(this)

    companion object {

        fun start(context: Context, list: TwitterList) {
            val intent = Intent(context, TwitterListActivity::class.java)
            intent.putExtra("list", list)
            context.startActivity(intent)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        applyCurrentTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_twitter_list)
        setSupportActionBar(toolbar)
        supportActionBar?.title = list.name
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The page views report peek events through this callback, so every peek opens in the
        // single peek layout owned by the pager.
        contentPager.adapter = TwitterListAdapter(this, list, { event -> contentPager.peekLayout.show(event) })
        tabs.setupWithViewPager(contentPager)
        contentPager.peekLayout.setOnPeekAction {
            when (it) {
                is PeekAction.LikeTweet -> it.tweet?.let { tweet -> toggleLike(tweet) }
                is PeekAction.SaveImage -> it.entity?.let { mediaEntityDownloader.save(it) }
                is PeekAction.OpenImage -> {
                    val entity = it.entity
                    // Opening needs both the entity and its tweet. If either is null, or
                    // routeEntity returns null, nothing happens.
                    if (entity != null && it.tweet != null)
                        routeEntity(entity, it.tweet)?.run(this@TwitterListActivity)
                }
                is PeekAction.ShareImage -> it.entity?.share(this)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.activity_twitter_list, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.action_delete_list -> {
                val account = FenixApp.settings.currentAccount
                // The service deletes the list for the current account. The toast and finish run
                // right away and do not wait for its result.
                DeleteListService.start(this, account, list)
                shortToast(getString(R.string.list_deleted, list.name))
                finish()
                super.onOptionsItemSelected(item)
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    fun toggleLike(tweet: Tweet) {
        val tweetStore = FenixApp.database.tweetStore
        val mentions = FenixApp.database.mentions
        val account = FenixApp.settings.currentAccount
        val api = FenixApp.api.twitterClient()
        // This calls the imported five-argument toggleLike, not this method. Its result is handled
        // on the main thread because the handler touches views.
        toggleLike(tweet, account.id, api, tweetStore, mentions)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Only a child that is a BaseTweetsView receives the updated tweet. Other pages
                // ignore it, and errors are only logged.
                with(contentPager.getChildAt(contentPager.currentItem)) {
                    if (this is BaseTweetsView) updateTweet(it)
                }
            }, {
                Timber.e(it, "Cannot toggle like")
            })
    }

}
