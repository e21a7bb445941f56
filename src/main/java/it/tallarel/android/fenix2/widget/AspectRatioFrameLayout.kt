package it.tallarel.android.fenix2.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * A FrameLayout as tall as its width divided by the aspect ratio (width / height). An exact height
 * from the parent wins, and with no ratio set it measures like a plain FrameLayout.
 */
open class AspectRatioFrameLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * 0 means no ratio; any value of 0 or less measures like a plain FrameLayout.
     */
    private var aspectRatio = 0f

    fun setAspectRatio(ratio: Float) {
        // Relayout only on an actual change.
        if (aspectRatio != ratio) {
            aspectRatio = ratio
            requestLayout()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (aspectRatio <= 0f || View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        // Width 1200 at ratio 1.5 gives a height of 800.
        val height = Math.round(width / aspectRatio)
        // Both exact, so the children are measured against the derived box.
        super.onMeasure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    }
}
