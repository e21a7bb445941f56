/*
 * Makes clickable spans in a TextView respond to touch. A touch point is mapped to a character
 * offset. The span under ACTION_DOWN is remembered and its range selected, and that span is
 * clicked on ACTION_UP. onDraw paints the current selection with highlightPaint, so the pressed
 * span gets a translucent rounded highlight once setPressedColor has given it a colour. A long
 * press over a DisplayEntitySpan goes to the entityLongClick callback instead, and
 * discardSpanClick then swallows the click the following ACTION_UP would fire. currentPressedSpan
 * carries the pressed span from handleTouch to performLongClick.
 */
package it.tallarel.android.fenix2.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.text.Selection
import android.text.Spannable
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.TextView
import it.tallarel.android.fenix2.tweet.DisplayEntitySpan
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity

class ClickableTextView : TextView {

    private val highlightPaint = Paint()
    private var currentPressedSpan: ClickableSpan? = null
    private val highlightPath = Path()
    /**
     * Set by a handled long press; the next ACTION_UP over a span clears it instead of clicking,
     * and setText also clears it.
     */
    private var discardSpanClick = false

    private var entityLongClick: ((DisplayEntity) -> Unit)? = null

    fun setEntityLongClick(value: ((DisplayEntity) -> Unit)?) {
        entityLongClick = value
        // TextView only detects a long press and calls performLongClick when the view is
        // long-clickable.
        isLongClickable = true
    }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    private fun handleTouch(event: MotionEvent): Boolean {
        val text = text
        if (text !is Spannable) {
            return false
        }

        val spannable = text

        when (event.action) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val touchX = event.x.toInt()
                val touchY = event.y.toInt()

                // Maps view coordinates to layout coordinates, for example touch x 50 with
                // totalPaddingLeft 10 and scrollX 0 gives offsetX 40.
                val adjustedTouchX = touchX - totalPaddingLeft
                val adjustedTouchY = touchY - totalPaddingTop

                val offsetX = adjustedTouchX + scrollX
                val offsetY = adjustedTouchY + scrollY

                val layout = layout
                val line = layout.getLineForVertical(offsetY)
                val offset = layout.getOffsetForHorizontal(line, offsetX.toFloat())

                val spans: Array<ClickableSpan>?

                if (offsetX.toFloat() > layout.getLineRight(line) || offsetX.toFloat() < layout.getLineLeft(line)) {
                    // very important: if touch-down is outside a line on the
                    // left side, offset will be the last character!
                    spans = null
                } else {
                    spans = spannable.getSpans(offset, offset, ClickableSpan::class.java)
                }

                val action = event.action

                // An ACTION_MOVE over a span returns true without changing state, so the press
                // keeps its highlight.
                if (spans != null && spans.isNotEmpty()) {
                    if (action == MotionEvent.ACTION_UP) {
                        if (!discardSpanClick) {
                            spans[0].onClick(this)
                        } else {
                            discardSpanClick = false
                        }
                        currentPressedSpan = null
                        Selection.removeSelection(spannable)
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        currentPressedSpan = spans[0]
                        Selection.setSelection(spannable,
                                spannable.getSpanStart(spans[0]),
                                spannable.getSpanEnd(spans[0]))
                    }
                    return true
                }
                // The touch is not over a span, so the highlight and pressed span are dropped and
                // the event is left unconsumed.
                Selection.removeSelection(spannable)
                currentPressedSpan = null
            }
            else -> {
                Selection.removeSelection(spannable)
                currentPressedSpan = null
            }
        }

        return false
    }

    private fun init() {
        // Colour 0 is fully transparent, so nothing shows until setPressedColor is called.
        highlightPaint.color = 0
        highlightPaint.style = Paint.Style.FILL
        // Rounds the corners of the highlight shape.
        highlightPaint.pathEffect = CornerPathEffect(10f)

        currentPressedSpan = null
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val start = selectionStart
        val end = selectionEnd
        // Traces the current selection range, which handleTouch sets to the pressed span's start
        // and end.
        layout.getSelectionPath(start, end, highlightPath)
        canvas.drawPath(highlightPath, highlightPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Super runs first so TextView keeps its own handling, including long-press detection; its
        // result is ignored and only handleTouch decides whether the event is consumed.
        super.onTouchEvent(event)
        return handleTouch(event)
    }

    override fun performLongClick(): Boolean {
        val span = currentPressedSpan
        if (span != null && span is DisplayEntitySpan && entityLongClick != null) {
            val entity = span.entity
            entityLongClick?.invoke(entity)
            // Stops the ACTION_UP that ends this same press from also firing onClick.
            discardSpanClick = true
            currentPressedSpan = null
            return true
        }
        return super.performLongClick()
    }

    fun setPressedColor(color: Int) {
        highlightPaint.color = color
        // Set after the colour, so it overrides the colour's own alpha with 50 out of 255.
        highlightPaint.alpha = 50
    }

    override fun setText(text: CharSequence, type: BufferType) {
        super.setText(text, type)
        // Spans from the previous text no longer apply, so the pressed state is reset.
        currentPressedSpan = null
        discardSpanClick = false
    }
}
