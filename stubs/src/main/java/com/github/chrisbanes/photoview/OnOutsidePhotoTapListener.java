// Stand-in for PhotoView (not served): only the members this app calls.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

/** A tap on the view outside the shown photo (or with no photo). */
public interface OnOutsidePhotoTapListener {
  void onOutsidePhotoTap(ImageView imageView);
}
