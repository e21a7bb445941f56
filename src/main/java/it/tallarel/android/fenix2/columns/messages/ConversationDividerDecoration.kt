package it.tallarel.android.fenix2.columns.messages

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import androidx.recyclerview.widget.RecyclerView
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.getColor

/**
 * Draws a divider line along the bottom of every visible row, starting keyline_1 in from the row's
 * left edge.
 */
class ConversationDividerDecoration(context: Context) : RecyclerView.ItemDecoration() {

  private val paint = Paint()
  private val height: Int
  private val dividerColor = getColor(context, R.attr.divider_background)
  private val startInset = context.resources.getDimensionPixelSize(R.dimen.keyline_1)

  init {
    val resources = context.resources
    height = resources.getDimensionPixelSize(R.dimen.divider_height)

    paint.color = dividerColor
    // The stroke width equals divider_height, so the line is as thick as that dimension.
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = height.toFloat()
  }

  override fun onDrawOver(c: Canvas, parent: RecyclerView,
                          state: RecyclerView.State) {
    // With zero or one child nothing is drawn, so a single row never gets a divider.
    if (parent.childCount < 2) return

    val layoutManager = parent.layoutManager!!
    // Initialize lines with enough space for every item
    val lines = FloatArray(parent.childCount * 4)

    // Iterate over the visible children of the recyclerView, to position lines at the bottom of
    // each child.
    for (i in 0 until parent.childCount) {
      val child = parent.getChildAt(i)
      // Horizontal position of line
      lines[i * 4] = (startInset + layoutManager.getDecoratedLeft(child)).toFloat()
      lines[i * 4 + 2] = layoutManager.getDecoratedRight(child).toFloat()

      // Vertical position of line
      val y = layoutManager.getDecoratedBottom(child) + child.translationY.toInt() - height
      // Adding translationY keeps the line on the row while it animates. Example: bottom 200,
      // translationY 0 and height 2 give y = 198.
      lines[i * 4 + 1] = y.toFloat()
      lines[i * 4 + 3] = y.toFloat()
    }
    // drawLines reads four floats per segment (x0, y0, x1, y1), one segment per child.
    c.drawLines(lines, paint)
  }
}
