/*
 * Draws a thin vertical bar made of three rectangles. The first fills the whole view as a
 * background. The second is a scroll-progress rectangle and the third is an unread-count
 * rectangle, and both grow down from the top. Callers supply counts through update, which turns
 * them into pixel heights and redraws only when a value has changed.
 */
package it.tallarel.android.fenix2.columns.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.getColor

class ColumnScrollbar(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private val backgroundPaint = Paint().apply {
        this.color = getColor(context, R.attr.scrollbar_background)
        this.style = Paint.Style.FILL
    }

    private val scrollPaint = Paint().apply {
        this.color = getColor(context, R.attr.scrollbar_foreground)
        this.style = Paint.Style.FILL
    }

    private val unreadPaint = Paint().apply {
        this.color = getColor(context, R.attr.colorAccent)
        this.style = Paint.Style.FILL
    }

    /**
     * The -1 sentinels differ from any real count, so the first update always recomputes and
     * redraws.
     */
    private var currentTotal = -1
    private var currentScroll = -1
    private var scrollHeight = 0f
    private var unreadHeight = 0f
    private var currentUnread = 0

    override fun onDraw(canvas: Canvas?) {
        canvas?.let {
            it.drawRect(0f, 0f, width.toFloat(), height.toFloat(), backgroundPaint)
        }
        canvas?.let {
            it.drawRect(0f, 0f, width.toFloat(), scrollHeight, scrollPaint)
        }
        // The unread rectangle is drawn last, so it covers the top of the scroll rectangle
        // wherever both overlap.
        canvas?.let {
            it.drawRect(0f, 0f, width.toFloat(), unreadHeight, unreadPaint)
        }
    }

    /**
     * Heights are fractions of measuredHeight, taken at the moment of the call. For example, with
     * measuredHeight 600 and total 100, scroll 25 gives 150px and unread 10 gives 60px.
     */
    fun update(total: Int, scroll: Int, unread: Int = 0) {
        // Skipping calls where nothing changed avoids needless invalidate calls while a list is
        // scrolling.
        if (total != currentTotal || scroll != currentScroll || currentUnread != unread) {
            currentScroll = scroll
            currentTotal = total
            currentUnread = unread
            unreadHeight = measuredHeight.toFloat() * unread / total.toFloat()
            scrollHeight = measuredHeight.toFloat() * scroll / total.toFloat()
            invalidate()
        }
    }
}
