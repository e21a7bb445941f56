/*
 * Draws a horizontal divider line at the bottom of each visible tweet row in a RecyclerView. The
 * base class sets up a stroke Paint whose colour comes from the theme attribute and whose width
 * comes from the divider height dimension. The divider factory reads the tweet layout setting once
 * and picks one of three private subclasses, which differ only in inset and in which rows get a
 * line. The setting is not read again, so a changed setting needs a new decoration.
 */
package it.tallarel.android.fenix2.tweet

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.ViewGroup
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.settings.TweetLayoutSetting
import it.tallarel.android.fenix2.util.getColor

/**
 * The private constructor lets only the nested subclasses extend this class, so divider is the
 * only way to get an instance.
 */
abstract class TweetDividerDecoration private constructor(context: Context) : RecyclerView.ItemDecoration() {
    protected val paint = Paint()
    protected val height: Int
    private val dividerColor: Int

    init {
        height = context.resources.getDimensionPixelSize(R.dimen.divider_height)
        dividerColor = getColor(context, R.attr.divider_background)
        paint.apply {
            color = dividerColor
            style = Paint.Style.STROKE
            // The stroke is as thick as the divider dimension, so one line fills the divider
            // height.
            strokeWidth = height.toFloat()
        }
    }

    private class WideDivider(context: Context) : TweetDividerDecoration(context) {

        /**
         * Read once when the decoration is built, not on each draw.
         */
        private val alwaysShowTweetActions = FenixApp.settings.alwaysShowTweetActions

        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val childCount = parent.childCount
            // With fewer than two visible children nothing is drawn.
            if (childCount < 2) return
            val layoutManager = parent.layoutManager!!
            // Holds four floats per child, x0, y0, x1, y1, which is the layout Canvas.drawLines
            // expects.
            val lines = FloatArray(childCount * 4)
            //no divider under a collapsed tweet showing media, unless actions are always visible
            for ((i, child) in (parent as ViewGroup).children.withIndex()) {
                val holder = parent.getChildViewHolder(parent.getChildAt(i))
                // Every child must be a TweetView, or this cast throws.
                val tweetView = holder.itemView as TweetView

                if (tweetView.isMediaViewVisible && !alwaysShowTweetActions && !tweetView.isExpanded){
                    continue
                } else {
                    lines[i * 4] = layoutManager.getDecoratedLeft(child).toFloat()
                    lines[i * 4 + 2] = layoutManager.getDecoratedRight(child).toFloat()
                    // The line sits one divider height above the decorated bottom and follows
                    // animated translation; for example, bottom 300, translationY 0 and height 2
                    // give y = 298.
                    lines[i * 4 + 1] = (layoutManager.getDecoratedBottom(child) + child.translationY.toInt() - height).toFloat()
                    lines[i * 4 + 3] = lines[i * 4 + 1]
                }
            }
            canvas.drawLines(lines, paint)
        }
    }

    private class RegularDivider(context: Context) : TweetDividerDecoration(context) {

        /**
         * The start inset uses keyline_1, which moves the left end of each line to the right.
         */
        private val startInset = context.resources.getDimensionPixelSize(R.dimen.keyline_1)

        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val childCount = parent.childCount
            if (childCount < 2) return
            val layoutManager = parent.layoutManager!!
            var i = 0
            val lines = FloatArray(childCount * 4)
            for (child in (parent as ViewGroup).children) {
                // The line starts at the keyline inset from the child's decorated left edge and
                // runs to its decorated right edge.
                lines[i * 4] = startInset + layoutManager.getDecoratedLeft(child).toFloat()
                lines[i * 4 + 2] = layoutManager.getDecoratedRight(child).toFloat()
                lines[i * 4 + 1] = (layoutManager.getDecoratedBottom(child) + child.translationY.toInt() - height).toFloat()
                lines[i * 4 + 3] = lines[i * 4 + 1]
                i++
            }
            canvas.drawLines(lines, paint)
        }
    }

    private class CompactDivider(context: Context) : TweetDividerDecoration(context) {

        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val childCount = parent.childCount
            if (childCount < 2) return
            val layoutManager = parent.layoutManager!!
            var i = 0
            val lines = FloatArray(childCount * 4)
            for (child in (parent as ViewGroup).children) {
                // No inset here: the line spans the full decorated width.
                lines[i * 4] = layoutManager.getDecoratedLeft(child).toFloat()
                lines[i * 4 + 2] = layoutManager.getDecoratedRight(child).toFloat()
                lines[i * 4 + 1] = (layoutManager.getDecoratedBottom(child) + child.translationY.toInt() - height).toFloat()
                lines[i * 4 + 3] = lines[i * 4 + 1]
                i++
            }
            canvas.drawLines(lines, paint)
        }
    }

    companion object {
        fun divider(context: Context): TweetDividerDecoration = when (FenixApp.settings.tweetLayout) {
            // REGULAR and CONDENSED share the same inset divider.
            TweetLayoutSetting.REGULAR, TweetLayoutSetting.CONDENSED -> RegularDivider(context)
            TweetLayoutSetting.WIDE -> WideDivider(context)
            TweetLayoutSetting.COMPACT -> CompactDivider(context)
        }
    }
}
