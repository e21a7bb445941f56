// Stand-in for Toro 3.7 (not served): only the members this app calls.
package im.ene.toro.exoplayer;

import com.google.android.exoplayer2.Player;

/** Listener types of a playback made by ExoPlayerViewHelper. */
public interface Playable {
  /** Told of the player's events. */
  interface EventListener extends Player.EventListener {
  }

  /** An EventListener that does nothing unless overridden. */
  class DefaultEventListener implements EventListener {
  }
}
