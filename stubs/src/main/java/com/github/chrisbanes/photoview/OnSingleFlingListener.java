// Stand-in for PhotoView (not served): only the members this app calls.
package com.github.chrisbanes.photoview;

import android.view.MotionEvent;

/** A one-finger fling on the view; true when handled. */
public interface OnSingleFlingListener {
  boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
}
