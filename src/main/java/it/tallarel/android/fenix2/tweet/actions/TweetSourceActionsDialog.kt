/*
 * Shows a list dialog of actions on a tweet's source, titled with that source HTML as plain text.
 * The tweet travels in the arguments bundle built by create and is read in onCreate, which must
 * run before the title or a click touches the lateinit field. A click passes the item's string
 * resource ID to the listener set in init: one action opens the link found in the source HTML, the
 * other stores a client filter and shows a toast.
 */
package it.tallarel.android.fenix2.tweet.actions

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.filters.Filter
import it.tallarel.android.fenix2.util.launchUrl
import it.tallarel.android.utils.adapter.BindableListAdapter
import it.tallarel.android.utils.dialog.BaseListDialog
import it.tallarel.android.utils.extension.shortToast

class TweetSourceActionsDialog: BaseListDialog<Int>() {

    private val filters = FenixApp.database.filters

    /**
     * String resource IDs serve as the items: the adapter shows their text and the click listener
     * matches on them.
     */
    private val actions = listOf(R.string.view_on_web, R.string.mute)
    private lateinit var tweet: Tweet

    companion object {
        fun create(tweet: Tweet): TweetSourceActionsDialog {
            return TweetSourceActionsDialog().apply {
                arguments = Bundle().apply {
                    putParcelable("tweet", tweet)
                }
            }
        }
    }

    init {
        setClickListener { position, item ->
            when(item) {
                R.string.view_on_web -> view(tweet.source)
                R.string.mute -> mute(tweet.source)
                else -> {}
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing tweet argument throws, so the dialog must be built through create.
        val tweet = arguments?.getParcelable<Tweet>("tweet")
        if (tweet != null) {
            this.tweet = tweet
        } else {
            throw NullPointerException()
        }
    }

    override fun getTitle(): String = Html.fromHtml(tweet.source).toString()

    override fun showCancelButton(): Boolean = false

    override fun initAdapter(activity: Activity): ActionsAdapter = ActionsAdapter(activity, actions)

    private fun mute(source: String) {
        filters.add(Filter.Client(client = source))
        val text = getString(R.string.client_muted, Html.fromHtml(tweet.source).toString())
        activity?.shortToast(text)
    }

    private fun view(source: String) {
        val href = "href"
        // For a source like `<a href="x">App</a>`, href is found at 3, the link starts at 9 and
        // ends before the quote at 10, giving x; with no href nothing opens.
        val startHref = source.indexOf(href, 0)

        if (startHref < 0) {
            return
        }

        // Skip past `href="` to the start of the link
        val startQuote = startHref + 6
        val endQuote = source.indexOf('"', startQuote)

        val link = source.substring(startQuote, endQuote)
        launchUrl(context, link)
    }

    class ActionsAdapter(context: Context, items: List<Int>): BindableListAdapter<Int>(context, 0, items) {

        override fun newView(inflater: LayoutInflater, position: Int, container: ViewGroup?): View
                = inflater.inflate(R.layout.item_simple_text, container, false)

        override fun bindView(value: Int, position: Int, view: View?) {
            (view as TextView).text = context.getString(value)
        }
    }
}
