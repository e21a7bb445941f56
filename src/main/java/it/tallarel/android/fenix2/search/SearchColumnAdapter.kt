/*
 * Pager adapter with three fixed search pages: recent tweets, popular tweets and users.
 * instantiateItem builds each page as a view from the shared query submission stream and adds it
 * to the container. The view also serves as the page's key object, so isViewFromObject compares
 * identity and destroyItem removes that same view. An optional callback runs after each pager
 * update completes.
 */
package it.tallarel.android.fenix2.search

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.peek.PeekEvent
import rx.Observable

class SearchColumnAdapter(
    private val context: Context,
    private val querySubmission: Observable<String>,
    private val onPeek: (PeekEvent) -> Unit
) : PagerAdapter() {

    private var onFinishUpdate: (() -> Unit)? = null

    fun setOnFinishUpdate(onFinishUpdate: (() -> Unit)?) {
        this.onFinishUpdate = onFinishUpdate
    }

    override fun getPageTitle(position: Int): String? {
        return when (position) {
            0 -> context.getString(R.string.recent)
            1 -> context.getString(R.string.popular)
            2 -> context.getString(R.string.people)
            else -> null
        }
    }

    /**
     * Must match the cases handled in getPageTitle and instantiateItem.
     */
    override fun getCount() = 3

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = when (position) {
            0 -> TweetsSearchView(container.context, TweetsSearchView.Type.all, querySubmission, onPeek)
            1 -> TweetsSearchView(container.context, TweetsSearchView.Type.popular, querySubmission, onPeek)
            2 -> UsersSearchView(container.context, querySubmission)
            else -> throw IllegalArgumentException()
        }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        container.removeView(view as View)
    }

    override fun finishUpdate(container: ViewGroup) {
        super.finishUpdate(container)
        // Runs after the base implementation, so the pager's update has finished when the callback
        // fires.
        onFinishUpdate?.invoke()
    }
}
