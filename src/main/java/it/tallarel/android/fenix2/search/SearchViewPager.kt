/*
 * A ViewPager that offers each touch event to its PeekLayout first and falls back to normal paging
 * only when PeekLayout does not take the event. Peek actions are passed to PeekLayout through
 * setOnPeekAction.
 */
package it.tallarel.android.fenix2.search

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

import it.tallarel.android.fenix2.peek.PeekAction
import it.tallarel.android.fenix2.peek.PeekLayout

class SearchViewPager @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet
): ViewPager(context, attrs) {

    val peekLayout = PeekLayout(this.context)

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return peekLayout.onInterceptTouchEvent(event) || super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (peekLayout.onTouchEvent(event)) {
            return true
        }
        return super.onTouchEvent(event)
    }

    fun setOnPeekAction(listener: (PeekAction)->Unit) {
        peekLayout.setOnPeekAction(listener)
    }
}
