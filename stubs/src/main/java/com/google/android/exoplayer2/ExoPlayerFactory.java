// Stand-in for ExoPlayer 2.9/2.10 (not served at that version): only the members this app calls.
package com.google.android.exoplayer2;

import android.content.Context;

/** Makes players. */
public final class ExoPlayerFactory {
  private ExoPlayerFactory() {
  }

  /** A player whose listeners are called on the calling thread's looper (the main one if it has none). */
  public static SimpleExoPlayer newSimpleInstance(Context context) {
    return new SimpleExoPlayer(context);
  }
}
