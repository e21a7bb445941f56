/*
 * A ViewPager that consults its PeekLayout before its own touch handling, so during a peek the
 * gesture goes to the peek instead of paging.
 */
package it.tallarel.android.fenix2.peek

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class PeekViewPager(
        context: Context,
        attrs: AttributeSet?
): ViewPager(context, attrs) {

    val peekLayout = PeekLayout(this.context)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Short-circuits, so the pager's own interception is skipped while a peek is active.
        return peekLayout.onInterceptTouchEvent(ev) || super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (peekLayout.onTouchEvent(ev))
            return true
        return super.onTouchEvent(ev)
    }

}
