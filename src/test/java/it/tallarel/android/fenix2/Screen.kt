package it.tallarel.android.fenix2

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * What a screen shows, and a user's pull to refresh, for the tests and the start command.
 */
object Screen {

    /** The texts of the visible TextViews, in layout order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The first visible view of the type. */
    fun <T : View> find(view: View, type: Class<T>): T? = when {
        view.visibility != View.VISIBLE -> null
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), type) }.firstOrNull()
        else -> null
    }

    /**
     * Pulls down the first visible SwipeRefreshLayout: once the pull is far enough, it calls its
     * listener, which is done here directly.
     */
    fun pullToRefresh(root: View) {
        val pulled = find(root, SwipeRefreshLayout::class.java)!!
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(pulled) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** Clicks the row that shows the text: the nearest view around it that listens for clicks. */
    fun click(root: View, text: String) {
        var view: View? = find(root, TextView::class.java, text)!!
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
    }

    private fun <T : TextView> find(view: View, type: Class<T>, text: String): T? = when {
        view.visibility != View.VISIBLE -> null
        type.isInstance(view) && (view as TextView).text?.toString() == text -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), type, text) }.firstOrNull()
        else -> null
    }
}
