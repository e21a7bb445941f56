// Stand-in for ExoPlayer 2.9/2.10 (not served at that version): only the members this app calls.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

/** A Player that is given its media as a MediaSource. */
public interface ExoPlayer extends Player {
  void prepare(MediaSource mediaSource);

  void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState);
}
