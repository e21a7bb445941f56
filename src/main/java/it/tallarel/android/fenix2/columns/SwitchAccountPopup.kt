/*
 * A modal list popup that sizes itself to its items. Before each show it measures every adapter
 * item, caps the width at the screen width minus background padding, and widens it to at least the
 * anchor's inner width. It also sets a horizontal offset for LTR or RTL layouts. On the first show
 * it registers a layout listener on the anchor that repeats the sizing and reshows the popup, or
 * dismisses it once the anchor is no longer visible; the dismiss listener removes that listener
 * again.
 */
package it.tallarel.android.fenix2.columns

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.widget.ListAdapter
import android.widget.ListPopupWindow
import android.widget.ListView
import androidx.appcompat.widget.ViewUtils
import androidx.core.view.ViewCompat
import it.tallarel.android.fenix2.R

/**
 * A [ListPopupWindow] whose content is as wide as its widest item, but at least as wide as
 * the anchor view (without its padding).
 */
@SuppressLint("RestrictedApi")
class SwitchAccountPopup @JvmOverloads constructor(
    private val context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ListPopupWindow(context, attrs, defStyleAttr) {

  /**
   * Scratch rect for background padding, shared by both width methods; computeContentWidth reads
   * its left and right after compatMeasureContentWidth has refilled it from the same background.
   */
  private val tmpRect = Rect()
  private val visibleRect = Rect()

  /**
   * Set only by setAdapter with a non-null adapter; calling show before that throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var listAdapter: ListAdapter

  init {
    isModal = true
    setBackgroundDrawable(context.getDrawable(R.drawable.background_quick_account_switch))
  }

  /**
   * Returns the widest measured item plus the background's horizontal padding; for example, items
   * 120 and 180 px wide with 8 px padding on each side give 196. One item view is reused while
   * consecutive items share a view type, and it is dropped when the type changes.
   */
  private fun compatMeasureContentWidth(adapter: ListAdapter, background: Drawable?): Int {
    var width = 0
    var itemView: View? = null
    var itemType = 0

    val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(anchorView?.measuredWidth
        ?: 0, View.MeasureSpec.UNSPECIFIED)
    val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(anchorView?.measuredHeight
        ?: 0, View.MeasureSpec.UNSPECIFIED)

    for (i in 0 until adapter.count) {
      val positionType = adapter.getItemViewType(i)
      if (positionType != itemType) {
        itemType = positionType
        itemView = null
      }

      // The null parent means the view may carry no layout params, which the check below supplies
      // before measuring.
      itemView = adapter.getView(i, itemView, null)

      if (itemView!!.layoutParams == null) {
        itemView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
      }

      itemView.measure(widthMeasureSpec, heightMeasureSpec)
      width = Math.max(width, itemView.measuredWidth)
    }

    // Add background pad to the width.
    if (background != null) {
      background.getPadding(tmpRect)
      width += tmpRect.left + tmpRect.right
    }

    return width
  }

  /**
   * Example for LTR: a 1080 px screen and 8 px background padding give windowMax 1064. With a
   * content width of 196 and an anchor 300 px wide with 16 px padding, the content width becomes
   * max(196, 268) = 268, and the offset is -8 + 16 = 8.
   */
  private fun computeContentWidth() {
    val hOffset: Int
    val defaultOffset: Int
    val paddingLeft: Int
    val paddingRight: Int
    val hintWidth: Int

    val background = background
    if (background != null) {
      background.getPadding(tmpRect)
      // The offset cancels the background padding on the leading side: the right padding for RTL,
      // and minus the left padding for LTR.
      hOffset = if (ViewUtils.isLayoutRtl(anchorView)) tmpRect.right else -tmpRect.left
    } else {
      // With no background, the padding is zeroed so windowMax becomes the full screen width.
      tmpRect.right = 0
      tmpRect.left = tmpRect.right
      hOffset = 0
    }
    defaultOffset = hOffset

    paddingLeft = anchorView?.paddingLeft ?: 0
    paddingRight = anchorView?.paddingRight ?: 0
    hintWidth = anchorView?.width ?: 0

    val adapter = listAdapter
    val background2 = background
    val contentWidth = compatMeasureContentWidth(adapter, background2)
    val resources = context.resources
    val metrics = resources.displayMetrics
    val widthPixels = metrics.widthPixels
    val windowMax = widthPixels - tmpRect.left - tmpRect.right
    val widthSpec = if (contentWidth > windowMax) windowMax else contentWidth

    val contentWidth2 = Math.max(widthSpec, hintWidth - paddingLeft - paddingRight)
    setContentWidth(contentWidth2)
    // Here width is the popup width that setContentWidth has just derived, so this line must stay
    // after setContentWidth.
    val horizontalOffset = if (ViewUtils.isLayoutRtl(anchorView)) defaultOffset + (hintWidth - paddingRight - width) else defaultOffset + paddingLeft
    setHorizontalOffset(horizontalOffset)
  }

  /**
   * True only for an attached view that still has some area visible on screen.
   */
  internal fun isVisibleToUser(view: View?): Boolean {
    return view != null && ViewCompat.isAttachedToWindow(view) && view.getGlobalVisibleRect(visibleRect)
  }

  /**
   * A null adapter is passed to the superclass but not stored, so listAdapter keeps the previous
   * one for measuring.
   */
  override fun setAdapter(adapter: ListAdapter?) {
    if (adapter != null) {
      listAdapter = adapter
    }
    super.setAdapter(adapter)
  }

  override fun show() {
    // Captured before super.show so that repeated show calls do not register a second layout
    // listener.
    val wasShowing = isShowing

    computeContentWidth()

    // No input method needed.
    setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED)
    super.show()

    val list = listView

    // The list exists after super.show; choice mode NONE keeps rows from staying checked.
    list!!.choiceMode = ListView.CHOICE_MODE_NONE

    if (wasShowing) {
      return
    }

    val treeObserver = anchorView?.viewTreeObserver
    if (treeObserver != null) {
      // Re-measure on layout changes, or dismiss once the anchor is no longer visible.
      val layoutListener: OnGlobalLayoutListener = OnGlobalLayoutListener {
        if (!isVisibleToUser(anchorView)) {
          dismiss()
          return@OnGlobalLayoutListener
        }
        computeContentWidth()
        // This calls super.show rather than show, so a relayout does not repeat the listener
        // registration.
        super.show()
      }
      treeObserver.addOnGlobalLayoutListener(layoutListener)
      setOnDismissListener {
        val vto = anchorView?.viewTreeObserver
        vto?.removeOnGlobalLayoutListener(layoutListener)
      }
    }
  }
}
