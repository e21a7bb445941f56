// Stand-in for ExoPlayer 2.9/2.10 (not served at that version): only the members this app calls.
package com.google.android.exoplayer2.source;

/** Media for a player to prepare. */
public interface MediaSource {
  /** The media's length in milliseconds, or C.TIME_UNSET when not known; blocks while it reads. */
  long readDurationMs();
}
