// Stand-in for PhotoView (not served): only the members this app calls.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that turns its touch events (through a GestureDetector) into photo taps, outside
 * taps and single flings. Long presses stay with the view's own long-click handling. No zooming.
 */
public class PhotoView extends AppCompatImageView {
  private final GestureDetector gestureDetector;
  private OnPhotoTapListener photoTapListener;
  private OnOutsidePhotoTapListener outsidePhotoTapListener;
  private OnSingleFlingListener singleFlingListener;

  public PhotoView(Context context) {
    this(context, null);
  }

  public PhotoView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PhotoView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Double taps reach this detector but do nothing here, whereas PhotoView zooms on them; a
    // single tap is still reported only once the double-tap timeout has passed.
    gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDown(MotionEvent e) {
        return true;
      }

      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        return dispatchTap(e.getX(), e.getY());
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // With no zoom in this stub, every one-finger fling reaches the listener; PhotoView
        // ignores flings while the photo is zoomed in.
        if (singleFlingListener == null || e1 == null || e2 == null) return false;
        if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) return false;
        return singleFlingListener.onFling(e1, e2, velocityX, velocityY);
      }
    });
  }

  public void setOnPhotoTapListener(OnPhotoTapListener listener) {
    photoTapListener = listener;
  }

  public void setOnOutsidePhotoTapListener(OnOutsidePhotoTapListener listener) {
    outsidePhotoTapListener = listener;
  }

  public void setOnSingleFlingListener(OnSingleFlingListener listener) {
    singleFlingListener = listener;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean handled = gestureDetector.onTouchEvent(event);
    return super.onTouchEvent(event) || handled;
  }

  private boolean dispatchTap(float x, float y) {
    RectF shown = displayRect();
    if (shown != null && shown.contains(x, y)) {
      if (photoTapListener == null) return false;
      photoTapListener.onPhotoTap(this, (x - shown.left) / shown.width(), (y - shown.top) / shown.height());
      return true;
    }
    if (outsidePhotoTapListener == null) return false;
    outsidePhotoTapListener.onOutsidePhotoTap(this);
    return true;
  }

  /** Where the drawable is drawn, in view coordinates; null without a drawable of some size. */
  private RectF displayRect() {
    Drawable drawable = getDrawable();
    if (drawable == null || drawable.getBounds().isEmpty()) return null;
    RectF rect = new RectF(drawable.getBounds());
    Matrix matrix = getImageMatrix();
    if (matrix != null) matrix.mapRect(rect);
    rect.offset(getPaddingLeft(), getPaddingTop());
    return rect.width() > 0 && rect.height() > 0 ? rect : null;
  }
}
