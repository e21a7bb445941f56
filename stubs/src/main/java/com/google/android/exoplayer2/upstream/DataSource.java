// Stand-in for ExoPlayer 2.9/2.10 (not served at that version): only the members this app calls.
package com.google.android.exoplayer2.upstream;

/** Where media bytes come from. */
public interface DataSource {
  /** Makes DataSources for a MediaSource. */
  interface Factory {
  }
}
