/*
 * Draws a horizontal divider across the bottom of each visible RecyclerView row, inset from the
 * start by a keyline. The constructor reads the divider height, the theme color and the inset once
 * and sets them on a stroke Paint. onDraw then batches one segment per child into a single
 * drawLines call.
 */
package it.tallarel.android.fenix2.user

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.getColor as getThemeColor

class UserDividerDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val paint: Paint
    private val height: Int
    private val dividerColor: Int
    private val startInset: Int

    init {
        paint = Paint()
        height = context.resources.getDimensionPixelSize(R.dimen.divider_height)
        dividerColor = getThemeColor(context, R.attr.divider_background)
        startInset = context.resources.getDimensionPixelSize(R.dimen.keyline_1)

        paint.color = dividerColor
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = height.toFloat()
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val childCount = parent.childCount
        // With fewer than two rows nothing is drawn, so a lone row gets no divider.
        if (childCount < 2) {
            return
        }
        val layoutManager = parent.layoutManager!!
        // drawLines reads four floats per segment, in the order x0, y0, x1, y1.
        val lines = FloatArray(childCount * 4)
        val group = parent as ViewGroup
        for (i in 0..group.childCount - 1) {
            val child = group.getChildAt(i)
            lines[i * 4] = (startInset + layoutManager.getDecoratedLeft(child)).toFloat()
            lines[i * 4 + 2] = layoutManager.getDecoratedRight(child).toFloat()
            // The stroke is centered on y, so with a 2px height and a bottom of 100 it covers 97
            // to 99, inside the row. Adding translationY keeps the line with a row that is being
            // moved.
            val y = (layoutManager.getDecoratedBottom(child)
                    + child.translationY.toInt() - height).toFloat()
            lines[i * 4 + 1] = y
            lines[i * 4 + 3] = y
        }
        canvas.drawLines(lines, paint)
    }
}
