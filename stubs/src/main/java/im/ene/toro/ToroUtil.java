// Stand-in for Toro 3.7 (not served): only the members this app calls.
package im.ene.toro;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;

/** Helpers. */
public final class ToroUtil {
  private ToroUtil() {
  }

  /**
   * The part (0 to 1) of the player's view area that is on screen inside the container; 0 when the
   * view is not shown or not laid out.
   */
  public static float visibleAreaOffset(ToroPlayer player, ViewParent container) {
    View view = player.getPlayerView();
    if (view == null || !view.isShown()) return 0f;
    long area = (long) view.getWidth() * view.getHeight();
    if (area <= 0) return 0f;
    Rect visible = new Rect();
    if (!view.getGlobalVisibleRect(visible)) return 0f;
    if (container instanceof View) {
      Rect bounds = new Rect();
      if (!((View) container).getGlobalVisibleRect(bounds) || !visible.intersect(bounds)) return 0f;
    }
    return (float) ((long) visible.width() * visible.height()) / area;
  }
}
