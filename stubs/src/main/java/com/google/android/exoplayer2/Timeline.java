// Stand-in for ExoPlayer 2.9/2.10 (not served at that version): only the members this app calls.
package com.google.android.exoplayer2;

/** The structure of the prepared media: its windows (one per prepared source here). */
public abstract class Timeline {
  public static final Timeline EMPTY = new Timeline() {
    @Override
    public int getWindowCount() {
      return 0;
    }
  };

  public abstract int getWindowCount();
}
