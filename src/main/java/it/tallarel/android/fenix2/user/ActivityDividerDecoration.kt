/*
 * Draws a horizontal divider over the bottom edge of each visible RecyclerView child, in the
 * theme's divider color, with a stroke as thick as the divider height dimension. The first visible
 * child's InteractionViewHolder decides, once per frame, whether every line starts at the keyline
 * inset or at the item's left edge, so the cast requires that holder type.
 */
package it.tallarel.android.fenix2.user

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint

import androidx.recyclerview.widget.RecyclerView

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.columns.activity.InteractionViewHolder
import it.tallarel.android.fenix2.util.getColor

class ActivityDividerDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private val height: Int
    private val dividerColor: Int
    private val startInset: Int
    private val paint = Paint()

    init {
        height = context.resources.getDimensionPixelSize(R.dimen.divider_height)
        dividerColor = getColor(context, R.attr.divider_background)
        startInset = context.resources.getDimensionPixelSize(R.dimen.keyline_1)
        paint.color = dividerColor
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = height.toFloat()
    }

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val childCount = parent.childCount

        // With fewer than two visible children nothing is drawn, not even under the single item.
        if (childCount < 2) {
            return
        }

        val layoutManager = parent.layoutManager!!

        // Four floats per line (startX, y, endX, y), the layout drawLines expects.
        val lines = FloatArray(childCount * 4)

        val viewHolder = parent.getChildViewHolder(parent.getChildAt(0)) as InteractionViewHolder
        var startX = 0

        if (!viewHolder.hasWideContent()) {
            startX += startInset
        }

        for (i in 0..parent.childCount - 1) {
            val child = parent.getChildAt(i)

            val startIndex = i * 4

            lines[startIndex] = (layoutManager.getDecoratedLeft(child) + startX).toFloat()
            lines[startIndex + 2] = layoutManager.getDecoratedRight(child).toFloat()
            // translationY makes the lines follow moving items; subtracting height centres the
            // stroke that far above the bottom, so bottom 200 and height 2 put it at y 198.
            val position = layoutManager.getDecoratedBottom(child) + child.translationY.toInt() - height
            lines[startIndex + 1] = position.toFloat()
            lines[startIndex + 3] = position.toFloat()
        }

        canvas.drawLines(lines, paint)
    }
}
