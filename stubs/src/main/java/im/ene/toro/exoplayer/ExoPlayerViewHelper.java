// Stand-in for Toro 3.7 (not served): only the members this app calls.
package im.ene.toro.exoplayer;

import android.net.Uri;
import android.view.View;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ui.PlayerView;

import im.ene.toro.ToroPlayer;
import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.media.VolumeInfo;
import im.ene.toro.widget.Container;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Plays one Uri for a ToroPlayer row: initialize() takes a player from ToroExo's pool, binds it to
 * the row's PlayerView, prepares the media and applies the playback info (position, volume);
 * release() keeps the reached playback info and hands the player back to the pool.
 */
public final class ExoPlayerViewHelper {
  private final ToroPlayer toroPlayer;
  private final Uri uri;
  private final Config config;
  private final CopyOnWriteArraySet<Playable.EventListener> eventListeners = new CopyOnWriteArraySet<>();
  private final CopyOnWriteArraySet<ToroPlayer.EventListener> playerEventListeners = new CopyOnWriteArraySet<>();
  private final Player.EventListener dispatcher = new Player.EventListener() {
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
      for (Playable.EventListener listener : eventListeners) listener.onTimelineChanged(timeline, manifest, reason);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
      for (Playable.EventListener listener : eventListeners) listener.onLoadingChanged(isLoading);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
      for (Playable.EventListener listener : eventListeners) listener.onPlayerStateChanged(playWhenReady, playbackState);
      // Nothing in this stub ever calls onFirstFrameRendered, unlike Toro, which forwards the
      // player's first rendered video frame to it.
      for (ToroPlayer.EventListener listener : playerEventListeners) {
        switch (playbackState) {
          case Player.STATE_BUFFERING:
            listener.onBuffering();
            break;
          case Player.STATE_READY:
            if (playWhenReady) listener.onPlaying();
            else listener.onPaused();
            break;
          case Player.STATE_ENDED:
            listener.onCompleted();
            break;
          default:
            break;
        }
      }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
      for (Playable.EventListener listener : eventListeners) listener.onPlayerError(error);
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
      for (Playable.EventListener listener : eventListeners) listener.onPositionDiscontinuity(reason);
    }
  };

  private PlaybackInfo playbackInfo = new PlaybackInfo();
  private SimpleExoPlayer player;

  /** fileExt is a hint for the media's container format (may be null). */
  public ExoPlayerViewHelper(ToroPlayer toroPlayer, Uri uri, String fileExt, Config config) {
    // fileExt is stored nowhere and never reaches the media source in this stub, unlike Toro,
    // which hands it to the media source builder as a hint for the container format.
    this.toroPlayer = toroPlayer;
    this.uri = uri;
    this.config = config;
  }

  public void addEventListener(Playable.EventListener listener) {
    if (listener != null) eventListeners.add(listener);
  }

  public void removeEventListener(Playable.EventListener listener) {
    eventListeners.remove(listener);
  }

  public void addPlayerEventListener(ToroPlayer.EventListener listener) {
    if (listener != null) playerEventListeners.add(listener);
  }

  public void removePlayerEventListener(ToroPlayer.EventListener listener) {
    playerEventListeners.remove(listener);
  }

  /** Prepares playback from the given info; the media starts when play() is called. */
  public void initialize(Container container, PlaybackInfo playbackInfo) {
    this.playbackInfo = copy(playbackInfo);
    View view = toroPlayer.getPlayerView();
    ToroExo toroExo = ToroExo.with(view.getContext());
    if (player == null) {
      player = toroExo.requestPlayer(config);
      player.addListener(dispatcher);
      player.setRepeatMode(config.mediaSourceBuilder.repeatMode);
      if (view instanceof PlayerView) ((PlayerView) view).setPlayer(player);
      player.prepare(config.mediaSourceBuilder.buildMediaSource(toroExo.context(), uri), true, true);
    }
    applyPlaybackInfo();
  }

  /** Position and volume reached now (or when last released). */
  public PlaybackInfo getLatestPlaybackInfo() {
    if (player != null) {
      // This stub always records the window as 0, and applyPlaybackInfo seeks by position alone,
      // unlike Toro, which records the player's current window index and seeks to that window and
      // position.
      playbackInfo.setResumeWindow(0);
      playbackInfo.setResumePosition(player.getCurrentPosition());
    }
    return copy(playbackInfo);
  }

  public boolean isPlaying() {
    return player != null && player.getPlayWhenReady();
  }

  public void play() {
    if (player != null) player.setPlayWhenReady(true);
  }

  public void pause() {
    if (player != null) player.setPlayWhenReady(false);
  }

  public void release() {
    if (player == null) return;
    playbackInfo = getLatestPlaybackInfo();
    View view = toroPlayer.getPlayerView();
    if (view instanceof PlayerView && ((PlayerView) view).getPlayer() == player) {
      ((PlayerView) view).setPlayer(null);
    }
    player.removeListener(dispatcher);
    ToroExo.with(view.getContext()).releasePlayer(config, player);
    player = null;
  }

  private void applyPlaybackInfo() {
    if (playbackInfo.getResumePosition() != C.TIME_UNSET) {
      player.seekTo(playbackInfo.getResumePosition());
    }
    VolumeInfo volume = playbackInfo.getVolumeInfo();
    if (volume != null) player.setVolume(volume.isMute() ? 0f : volume.getVolume());
  }

  private static PlaybackInfo copy(PlaybackInfo info) {
    return new PlaybackInfo(info.getResumeWindow(), info.getResumePosition(), info.getVolumeInfo());
  }
}
