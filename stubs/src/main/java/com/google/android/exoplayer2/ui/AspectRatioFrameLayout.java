// Stand-in for ExoPlayer 2.9/2.10 (not served at that version): only the members this app calls.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The frame a PlayerView shows its video in; the resize mode says how the video fits it. */
public class AspectRatioFrameLayout extends FrameLayout {
  /** Whole video visible, letterboxed. */
  public static final int RESIZE_MODE_FIT = 0;
  /** Width kept, height from the video's aspect ratio. */
  public static final int RESIZE_MODE_FIXED_WIDTH = 1;
  /** Frame filled, video cropped. */
  public static final int RESIZE_MODE_ZOOM = 4;

  private int resizeMode = RESIZE_MODE_FIT;

  public AspectRatioFrameLayout(Context context) {
    this(context, null);
  }

  public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setResizeMode(int resizeMode) {
    if (this.resizeMode != resizeMode) {
      // The mode is only stored; the real frame sizes itself by it.
      this.resizeMode = resizeMode;
      requestLayout();
    }
  }

  public int getResizeMode() {
    return resizeMode;
  }
}
