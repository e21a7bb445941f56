// Stand-in for ExoPlayer 2.9/2.10 (not served at that version): only the members this app calls.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A player that keeps the playback state but decodes nothing: a prepared source is buffering while
 * a loader thread reads the media's length, then ready on the player's looper. While ready and set
 * to play, the position advances with the clock (wrapping at the length when repeating all, else
 * stopping there). Listeners hear of every state change.
 */
public class SimpleExoPlayer implements ExoPlayer {
  private static final Timeline ONE_WINDOW = new Timeline() {
    @Override
    public int getWindowCount() {
      return 1;
    }
  };

  private final Handler handler;
  private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();

  private MediaSource source;
  private Runnable pendingReady;
  private boolean playWhenReady;
  private int playbackState = STATE_IDLE;
  private int repeatMode = REPEAT_MODE_OFF;
  private float volume = 1f;
  /** Position when last set; while advancing, at {@link #positionTakenAt} on the clock. */
  private long positionMs;
  private long positionTakenAt;
  private long durationMs = C.TIME_UNSET;

  SimpleExoPlayer(Context context) {
    Looper looper = Looper.myLooper();
    handler = new Handler(looper != null ? looper : Looper.getMainLooper());
  }

  @Override
  public void addListener(EventListener listener) {
    listeners.add(listener);
  }

  @Override
  public void removeListener(EventListener listener) {
    listeners.remove(listener);
  }

  @Override
  public void prepare(MediaSource mediaSource) {
    prepare(mediaSource, true, true);
  }

  @Override
  public void prepare(final MediaSource mediaSource, boolean resetPosition, boolean resetState) {
    cancelPendingReady();
    if (resetPosition) {
      positionMs = 0;
      positionTakenAt = SystemClock.elapsedRealtime();
    }
    source = mediaSource;
    durationMs = C.TIME_UNSET;
    if (resetState) {
      for (EventListener listener : listeners) {
        listener.onTimelineChanged(Timeline.EMPTY, null, TIMELINE_CHANGE_REASON_RESET);
      }
    }
    setPlaybackState(STATE_BUFFERING);
    for (EventListener listener : listeners) {
      listener.onLoadingChanged(true);
    }
    final long[] loaded = {C.TIME_UNSET};
    pendingReady = new Runnable() {
      @Override
      public void run() {
        if (source != mediaSource || playbackState != STATE_BUFFERING) return;
        pendingReady = null;
        durationMs = loaded[0];
        for (EventListener listener : listeners) {
          listener.onTimelineChanged(ONE_WINDOW, null, TIMELINE_CHANGE_REASON_PREPARED);
        }
        for (EventListener listener : listeners) {
          listener.onLoadingChanged(false);
        }
        setPlaybackState(STATE_READY);
      }
    };
    final Runnable ready = pendingReady;
    new Thread(new Runnable() {
      @Override
      public void run() {
        loaded[0] = mediaSource.readDurationMs();
        handler.post(ready);
      }
    }, "ExoPlayer:Loader").start();
  }

  @Override
  public int getPlaybackState() {
    return playbackState;
  }

  @Override
  public void setPlayWhenReady(boolean playWhenReady) {
    if (this.playWhenReady == playWhenReady) return;
    takePosition();
    this.playWhenReady = playWhenReady;
    notifyState();
  }

  @Override
  public boolean getPlayWhenReady() {
    return playWhenReady;
  }

  @Override
  public void setRepeatMode(int repeatMode) {
    // The mode is only stored for getCurrentPosition; listeners are not told, while ExoPlayer
    // reports a repeat mode change to them.
    this.repeatMode = repeatMode;
  }

  @Override
  public int getRepeatMode() {
    return repeatMode;
  }

  /** 0 (silent) to 1 (full). */
  public void setVolume(float volume) {
    // The volume is only kept and read back; with no audio output here it changes nothing heard,
    // unlike SimpleExoPlayer.
    this.volume = Math.max(0f, Math.min(1f, volume));
  }

  public float getVolume() {
    return volume;
  }

  @Override
  public void seekTo(long positionMs) {
    this.positionMs = Math.max(0L, positionMs);
    positionTakenAt = SystemClock.elapsedRealtime();
    for (EventListener listener : listeners) {
      listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
    }
  }

  @Override
  public void stop() {
    cancelPendingReady();
    takePosition();
    boolean wasLoading = playbackState == STATE_BUFFERING;
    source = null;
    setPlaybackState(STATE_IDLE);
    if (wasLoading) {
      for (EventListener listener : listeners) {
        listener.onLoadingChanged(false);
      }
    }
  }

  @Override
  public void release() {
    cancelPendingReady();
    takePosition();
    source = null;
    playbackState = STATE_IDLE;
    listeners.clear();
  }

  /** Known once ready, from the media's header. */
  @Override
  public long getDuration() {
    return durationMs;
  }

  @Override
  public long getCurrentPosition() {
    long position = isAdvancing() ? positionMs + (SystemClock.elapsedRealtime() - positionTakenAt) : positionMs;
    if (durationMs <= 0) return position;
    // When the position reaches the length with repeat off, the state stays READY and never
    // becomes STATE_ENDED as in ExoPlayer, and wrapping under repeat-all tells listeners nothing;
    // e.g. a length of 10000 ms with 25000 ms elapsed gives 5000 when repeating and 10000
    // otherwise.
    return repeatMode == REPEAT_MODE_ALL ? position % durationMs : Math.min(position, durationMs);
  }

  private boolean isAdvancing() {
    return playWhenReady && playbackState == STATE_READY;
  }

  /** Fixes the position before a change that may stop or start its advance. */
  private void takePosition() {
    positionMs = getCurrentPosition();
    positionTakenAt = SystemClock.elapsedRealtime();
  }

  private void setPlaybackState(int state) {
    if (playbackState == state) return;
    takePosition();
    playbackState = state;
    notifyState();
  }

  private void notifyState() {
    for (EventListener listener : listeners) {
      listener.onPlayerStateChanged(playWhenReady, playbackState);
    }
  }

  private void cancelPendingReady() {
    if (pendingReady != null) {
      handler.removeCallbacks(pendingReady);
      pendingReady = null;
    }
  }
}
