/*
 * Supplies a fixed two pages for one list, with tweets at position 0 and members at position 1.
 * Each page is built as a view, added to the container and returned as its own key.
 */
package it.tallarel.android.fenix2.lists

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.TwitterList
import it.tallarel.android.fenix2.peek.PeekEvent

class TwitterListAdapter(private val context: Context, private val list: TwitterList, private val onPeek: (PeekEvent) -> Unit) : PagerAdapter() {
    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        container.removeView(view as View)
    }

    override fun getCount(): Int = 2

    /**
     * These match because instantiateItem returns the page view itself as the key. destroyItem
     * relies on the same fact when it casts the key back to a View.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj

    override fun instantiateItem(container: ViewGroup, position: Int) = container.run {
        when (position) {
            0 -> ListTweetsView(context, list, onPeek)
            1 -> ListMembersView(context, list)
            else -> throw IllegalArgumentException()
        }.also {
            addView(it)
        }
    }

    /**
     * These titles become the tab labels when the activity links its tabs to the pager.
     */
    override fun getPageTitle(position: Int): String? {
        return when (position) {
            0 -> context.getString(R.string.tweets)
            1 -> context.getString(R.string.members)
            else -> null
        }
    }
}
