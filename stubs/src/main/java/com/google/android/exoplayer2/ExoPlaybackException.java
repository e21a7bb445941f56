// Stand-in for ExoPlayer 2.9/2.10 (not served at that version): only the members this app calls.
package com.google.android.exoplayer2;

/** A playback failure, passed to Player.EventListener.onPlayerError. */
public final class ExoPlaybackException extends Exception {
  /**
   * Unlike ExoPlayer's, this carries no failure type.
   */
  ExoPlaybackException(String message, Throwable cause) {
    super(message, cause);
  }
}
