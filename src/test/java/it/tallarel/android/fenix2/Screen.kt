package it.tallarel.android.fenix2

import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * What a screen shows, and a user's pull to refresh, for the tests and the start command.
 */
object Screen {

    /** The texts of the visible TextViews, in layout order. */
    fun texts(view: View): List<String> = when {
        // An invisible or gone view hides its whole subtree, even visible children.
        view.visibility != View.VISIBLE -> emptyList()
        // Empty and blank texts are left out.
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The first visible view of the type. */
    fun <T : View> find(view: View, type: Class<T>): T? = when {
        view.visibility != View.VISIBLE -> null
        type.isInstance(view) -> type.cast(view)
        // Depth-first in child order; the sequence stops at the first match.
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), type) }.firstOrNull()
        else -> null
    }

    /**
     * Pulls down the first visible SwipeRefreshLayout: once the pull is far enough, it calls its
     * listener, which is done here directly.
     */
    fun pullToRefresh(root: View) {
        val pulled = find(root, SwipeRefreshLayout::class.java)!!
        // Depends on SwipeRefreshLayout's private field keeping the name mListener.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(pulled) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** Taps the visible row, list item or button that shows the text, as a user would. */
    fun click(root: View, text: String) {
        // The text must match in full.
        var view: View = textView(root, text) ?: throw AssertionError("No \"$text\" in ${texts(root)}")
        while (!view.hasOnClickListeners()) {
            // Reaching the top with no listener fails here, as the root's parent is not a View.
            val parent = view.parent as View
            // A row inside an AdapterView is clicked as an item, as a tap on it would be.
            if (parent is AdapterView<*>) {
                // The row id is passed as 0.
                parent.performItemClick(view, parent.getPositionForView(view), 0)
                return
            }
            view = parent
        }
        view.performClick()
    }

    private fun textView(view: View, text: String): View? = when {
        view.visibility != View.VISIBLE -> null
        view is TextView -> view.takeIf { it.text?.toString() == text }
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { textView(view.getChildAt(it), text) }.firstOrNull()
        else -> null
    }
}
