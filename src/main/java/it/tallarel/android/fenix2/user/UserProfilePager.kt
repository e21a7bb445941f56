/*
 * Lets a PeekLayout see each touch event before the ViewPager does, so a peek gesture can take
 * over without the pager swiping.
 */
package it.tallarel.android.fenix2.user

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager
import it.tallarel.android.fenix2.peek.PeekLayout

class UserProfilePager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    val peekLayout: PeekLayout = PeekLayout(this.context)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // If the peek layout intercepts, the `||` skips the pager's own interception.
        return peekLayout.onInterceptTouchEvent(ev) || super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (peekLayout.onTouchEvent(ev)) {
            return true
        }
        return super.onTouchEvent(ev)
    }

}
