// Stand-in for PhotoView (not served): only the members this app calls.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

/** A tap on the photo; x and y are fractions (0 to 1) of the shown photo's width and height. */
public interface OnPhotoTapListener {
  void onPhotoTap(ImageView view, float x, float y);
}
