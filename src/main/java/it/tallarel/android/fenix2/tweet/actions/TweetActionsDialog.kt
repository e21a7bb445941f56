/*
 * Shows a list dialog of actions for one tweet and runs the action the user taps. The tweet
 * arrives through the fragment arguments set by create() and is read in onCreate. initAdapter
 * builds the visible action list from the Action flags, the current account and the bookmark
 * state. The click listener set in init sends each action to the clipboard, share and browser
 * intents, the local database or the Twitter API calls. ViewThread is handed back to the caller
 * through setOnViewThread.
 */
package it.tallarel.android.fenix2.tweet.actions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.api.twitter.deleteTweet
import it.tallarel.android.fenix2.api.twitter.reportSpam
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.filters.Filter
import it.tallarel.android.fenix2.util.copyToClipboard
import it.tallarel.android.fenix2.util.sharePlainText
import it.tallarel.android.utils.adapter.BindableListAdapter
import it.tallarel.android.utils.dialog.BaseListDialog
import it.tallarel.android.utils.extension.shortToast
import timber.log.Timber
import java.util.Locale

class TweetActionsDialog : BaseListDialog<TweetActionsDialog.Action>() {

    companion object {
        /**
         * The tweet is stored under the "tweet" key, which onCreate reads back, so the dialog
         * should be built only through this factory.
         */
        fun create(tweet: Tweet) = TweetActionsDialog().apply {
            arguments = Bundle().apply {
                putParcelable("tweet", tweet)
            }
        }
    }

    /**
     * The declaration order sets the menu order. excludeForOwnTweets hides an entry when the
     * tweet's author is the current account, and includeOnlyForOwnTweets shows it only in that
     * case. initAdapter applies both flags.
     */
    enum class Action(val label: Int,
                      val excludeForOwnTweets: Boolean = false,
                      val includeOnlyForOwnTweets: Boolean = false) {
        ShareText(R.string.share_tweet_text),
        ShareLink(R.string.share_tweet_link),
        AddToBookmarks(R.string.add_to_bookmarks),
        RemoveFromBookmarks(R.string.remove_from_bookmarks),
        Copy(R.string.copy_text),
        ViewThread(R.string.view_thread),
        Translate(R.string.translate),
        ViewOnWeb(R.string.view_on_web),
        MuteUser(R.string.mute_user_with_screenname, excludeForOwnTweets = true),
        ReportSpam(R.string.report_as_spam, excludeForOwnTweets = true),
        Delete(R.string.delete_tweet, includeOnlyForOwnTweets = true),
    }

    /**
     * The account is read once, when the dialog is constructed. It is used both for the own-tweet
     * check and for keying bookmarks.
     */
    private val currentAccount = FenixApp.settings.currentAccount

    private val filters = FenixApp.database.filters

    private lateinit var tweet: Tweet

    /**
     * This defaults to a no-op, so ViewThread does nothing unless setOnViewThread was called.
     */
    private var onViewThread: (Tweet) -> Unit = {}

    fun setOnViewThread(onViewThread: (Tweet) -> Unit) {
        this.onViewThread = onViewThread
    }

    init {
        // requireActivity throws if the dialog is no longer attached. tweet is lateinit, so a
        // click must come after onCreate.
        setClickListener { _, action ->
            val activity = requireActivity()
            when (action) {
                Action.ShareLink -> activity.sharePlainText(tweet.permalink())
                Action.ShareText -> activity.sharePlainText(
                        buildTweetDisplayText(tweet),
                        activity.getString(R.string.tweet_from, tweet.user.screenName))
                Action.Copy -> {
                    val message = getString(R.string.copy_tweet_format,
                            tweet.user.screenName,
                            buildTweetDisplayText(tweet))
                    copyToClipboard(activity, message)
                }
                // Muting adds a user filter keyed by both id and screen name, with no confirmation
                // and no feedback toast.
                TweetActionsDialog.Action.MuteUser -> {
                    filters.add(
                            Filter.User(
                                    userId = tweet.user.id,
                                    userScreenName = tweet.user.screenName
                            )
                    )
                }
                TweetActionsDialog.Action.ReportSpam -> reportSpam(tweet.user)
                TweetActionsDialog.Action.Delete -> {
                    // The delete request uses the client for the current account. Its outcome is
                    // only logged, and the dialog shows nothing to the user.
                    deleteTweet(
                            tweetId = tweet.id,
                            client = FenixApp.api.twitterClient(currentAccount),
                            tweetsStore = FenixApp.database.tweetStore,
                            mentions = FenixApp.database.mentions
                    )
                            .subscribe({ Timber.d("Tweet deleted $it") }, { Timber.e(it, "Cannot delete tweet") })
                }
                TweetActionsDialog.Action.AddToBookmarks -> {
                    // The tweet is written to userStore for the account before the bookmark itself
                    // is added.
                    FenixApp.database.userStore.add(currentAccount.id, tweet)
                    FenixApp.database.bookmarks.add(currentAccount.id, tweet)
                    activity.shortToast(R.string.added_to_bookmarks)
                }
                TweetActionsDialog.Action.RemoveFromBookmarks -> {
                    // The key is originalId when present, otherwise id, which is the same key
                    // initAdapter uses for isBookmarked.
                    FenixApp.database.bookmarks.remove(currentAccount.id, tweet.originalId ?: tweet.id)
                    activity.shortToast(R.string.removed_from_bookmarks)
                }
                TweetActionsDialog.Action.Translate -> translate()
                TweetActionsDialog.Action.ViewOnWeb -> viewOnWeb()
                TweetActionsDialog.Action.ViewThread -> {
                    onViewThread.invoke(tweet)

                }
            }
        }
    }

    private fun reportSpam(user: User) {
        // The toast appears before the request finishes and is skipped if the dialog is detached.
        activity?.let {
            it.shortToast(getString(R.string.reported_spam, user.screenName))
        }
        // This calls twitterClient() with no account argument, unlike the delete path.
        reportSpam(user, FenixApp.api.twitterClient())
                .subscribe({ Timber.d("Reported as spam $user") }, { Timber.e(it, "Cannot report as spam") })
    }

    private fun translate() {
        val language = Locale.getDefault().language
        // The raw tweet text goes into the URL fragment after the device language code, for
        // example "en", with the source language left to auto.
        val url = "http://translate.google.com/#auto/$language/${tweet.text}"
        Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(url)
            addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
        }.also { context?.startActivity(it) }
    }

    private fun viewOnWeb() {
        Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(tweet.permalink())
            addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
        }.also { context?.startActivity(Intent.createChooser(it, getString(R.string.view_tweet_on))) }
    }

    class TweetActionsAdapter(context: Context, items: List<Action>, private val tweet: Tweet) : BindableListAdapter<Action>(context, 0, items) {
        override fun bindView(action: Action, position: Int, view: View?) {
            (view as TextView).text = when (action) {
                Action.MuteUser -> context.getString(action.label, tweet.user.screenName)
                else -> context.getString(action.label)
            }
        }

        override fun newView(inflater: LayoutInflater, position: Int, container: ViewGroup?): View =
                inflater.inflate(R.layout.item_simple_text, container, false)

    }

    override fun initAdapter(activity: Activity): TweetActionsAdapter {
        // For example, a tweet whose user id equals the current account id makes ownTweet true,
        // which drops MuteUser and ReportSpam and keeps Delete.
        val ownTweet = tweet.user.id == currentAccount.id
        var list = Action.values().asList()
        // Both bookmark actions are removed here, and exactly one of them is put back first below.
        list = list.filter { it != Action.AddToBookmarks && it != Action.RemoveFromBookmarks }

        list = list.filter { !(ownTweet && it.excludeForOwnTweets) }

        list = list.filter { !(it.includeOnlyForOwnTweets && !ownTweet) }

        // The bookmark entry matching the tweet's current state goes first
        list = if (FenixApp.database.bookmarks.isBookmarked(currentAccount.id, tweet.originalId ?: tweet.id)) listOf(Action.RemoveFromBookmarks) + list else listOf(Action.AddToBookmarks) + list



        return TweetActionsAdapter(activity, list, tweet)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The double-bang assertions throw if the dialog was created without the "tweet" argument.
        tweet = arguments!!.getParcelable<Tweet>("tweet")!!
    }

    override fun showCancelButton() = false
}
