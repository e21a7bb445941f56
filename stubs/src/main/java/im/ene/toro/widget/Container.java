// Stand-in for Toro 3.7 (not served): only the members this app calls.
package im.ene.toro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import im.ene.toro.ToroPlayer;
import im.ene.toro.media.PlaybackInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A RecyclerView that plays its ToroPlayer rows: whenever scrolling stops (and after layout) the
 * row with the lowest player order among those that want to play is initialized and played, and
 * every other row is paused. A row leaving the window is released; its playback info is kept by
 * player order and handed back when that row plays again.
 */
public class Container extends RecyclerView {
  private final List<ToroPlayer> attached = new ArrayList<>();
  private final List<ToroPlayer> initialized = new ArrayList<>();
  private final Map<Integer, PlaybackInfo> savedInfos = new HashMap<>();
  private final Runnable dispatch = new Runnable() {
    @Override
    public void run() {
      dispatchPlayback();
    }
  };

  public Container(Context context) {
    super(context);
  }

  public Container(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public Container(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void onChildAttachedToWindow(View child) {
    super.onChildAttachedToWindow(child);
    ViewHolder holder = getChildViewHolder(child);
    if (holder instanceof ToroPlayer && !attached.contains(holder)) {
      attached.add((ToroPlayer) holder);
      scheduleDispatch();
    }
  }

  @Override
  public void onChildDetachedFromWindow(View child) {
    super.onChildDetachedFromWindow(child);
    ViewHolder holder = getChildViewHolder(child);
    if (holder instanceof ToroPlayer) {
      ToroPlayer player = (ToroPlayer) holder;
      attached.remove(player);
      releasePlayer(player);
    }
  }

  @Override
  public void onScrollStateChanged(int state) {
    super.onScrollStateChanged(state);
    if (state == SCROLL_STATE_IDLE) scheduleDispatch();
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    scheduleDispatch();
  }

  @Override
  protected void onDetachedFromWindow() {
    removeCallbacks(dispatch);
    for (ToroPlayer player : new ArrayList<>(initialized)) {
      releasePlayer(player);
    }
    super.onDetachedFromWindow();
  }

  private void scheduleDispatch() {
    removeCallbacks(dispatch);
    post(dispatch);
  }

  /**
   * Toro's Container lets a PlayerSelector pick the player. This stub has no selector and always
   * plays the lowest-order player that wants to play.
   */
  private void dispatchPlayback() {
    if (getScrollState() != SCROLL_STATE_IDLE) return;
    ToroPlayer chosen = null;
    for (ToroPlayer player : attached) {
      if (player.wantsToPlay() && (chosen == null || player.getPlayerOrder() < chosen.getPlayerOrder())) {
        chosen = player;
      }
    }
    for (ToroPlayer player : attached) {
      if (player != chosen && player.isPlaying()) player.pause();
    }
    if (chosen == null) return;
    if (!initialized.contains(chosen)) {
      initialized.add(chosen);
      PlaybackInfo saved = savedInfos.remove(chosen.getPlayerOrder());
      chosen.initialize(this, saved != null ? saved : new PlaybackInfo());
    }
    if (!chosen.isPlaying()) chosen.play();
  }

  private void releasePlayer(ToroPlayer player) {
    if (!initialized.remove(player)) return;
    int order = player.getPlayerOrder();
    if (order != NO_POSITION) savedInfos.put(order, player.getCurrentPlaybackInfo());
    player.pause();
    player.release();
  }
}
