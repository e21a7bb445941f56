// Stand-in for Toro 3.7 (not served): only the members this app calls.
package im.ene.toro;

import android.view.View;

import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.widget.Container;

/** A list row (a ViewHolder of a Container) that can play media by itself. */
public interface ToroPlayer {
  View getPlayerView();

  PlaybackInfo getCurrentPlaybackInfo();

  /** Sets up playback, resuming from the given info; called by the Container before play(). */
  void initialize(Container container, PlaybackInfo playbackInfo);

  void play();

  void pause();

  boolean isPlaying();

  void release();

  /** Whether the row is placed well enough to play now. */
  boolean wantsToPlay();

  /** Rank among the rows that want to play: the lowest plays. */
  int getPlayerOrder();

  /** Told of the playback of a player. */
  interface EventListener {
    void onBuffering();

    void onPlaying();

    void onPaused();

    void onCompleted();

    void onFirstFrameRendered();
  }
}
