// Stand-in for ExoPlayer 2.9/2.10 (not served at that version): only the members this app calls.
package com.google.android.exoplayer2;

/** Shared constants. */
public final class C {
  /** A time (or duration) that is not known. */
  public static final long TIME_UNSET = Long.MIN_VALUE + 1;

  /** An index that is not set. */
  public static final int INDEX_UNSET = -1;

  private C() {
  }
}
