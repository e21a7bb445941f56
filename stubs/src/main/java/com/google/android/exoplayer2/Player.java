// Stand-in for ExoPlayer 2.9/2.10 (not served at that version): only the members this app calls.
package com.google.android.exoplayer2;

/** A player's state as seen by the app and its listeners. */
public interface Player {
  int STATE_IDLE = 1;
  int STATE_BUFFERING = 2;
  int STATE_READY = 3;
  int STATE_ENDED = 4;

  int REPEAT_MODE_OFF = 0;
  int REPEAT_MODE_ALL = 2;

  int DISCONTINUITY_REASON_SEEK = 1;

  int TIMELINE_CHANGE_REASON_PREPARED = 0;
  int TIMELINE_CHANGE_REASON_RESET = 1;

  /** Told of changes; every method does nothing unless overridden. */
  interface EventListener {
    default void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    }

    default void onLoadingChanged(boolean isLoading) {
    }

    default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    }

    default void onPlayerError(ExoPlaybackException error) {
    }

    default void onPositionDiscontinuity(int reason) {
    }
  }

  void addListener(EventListener listener);

  void removeListener(EventListener listener);

  int getPlaybackState();

  void setPlayWhenReady(boolean playWhenReady);

  boolean getPlayWhenReady();

  void setRepeatMode(int repeatMode);

  int getRepeatMode();

  void seekTo(long positionMs);

  void stop();

  void release();

  /** In milliseconds, or {@link C#TIME_UNSET} when not known. */
  long getDuration();

  /** In milliseconds. */
  long getCurrentPosition();
}
