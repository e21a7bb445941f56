// Stand-in for ExoPlayer 2.9/2.10 (not served at that version): only the members this app calls.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

/**
 * A view bound to a player, with the content frame its video would be drawn in (the stand-in
 * player decodes no video, so the frame stays empty).
 */
public class PlayerView extends FrameLayout {
  private final AspectRatioFrameLayout contentFrame;
  private Player player;

  public PlayerView(Context context) {
    this(context, null);
  }

  public PlayerView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    contentFrame = new AspectRatioFrameLayout(context);
    addView(contentFrame, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
  }

  /** The bound player, or null. */
  public Player getPlayer() {
    return player;
  }

  public void setPlayer(Player player) {
    // Only stored; the real view also hooks up video output and controls.
    this.player = player;
  }

  public void setResizeMode(int resizeMode) {
    contentFrame.setResizeMode(resizeMode);
  }

  public int getResizeMode() {
    return contentFrame.getResizeMode();
  }
}
