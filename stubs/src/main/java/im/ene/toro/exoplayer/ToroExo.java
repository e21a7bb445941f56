// Stand-in for Toro 3.7 (not served): only the members this app calls.
package im.ene.toro.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The application's pool of players, kept per Config for ExoPlayerViewHelper to reuse. */
public final class ToroExo {
  /** Idle players kept per Config; more are released at once. */
  private static final int POOL_SIZE = 2;

  private static ToroExo instance;

  private final Context context;
  private final Map<Config, ArrayDeque<SimpleExoPlayer>> pools = new HashMap<>();

  private ToroExo(Context context) {
    this.context = context;
  }

  /** The pool of the context's application (a new one if the application changed). */
  public static synchronized ToroExo with(Context context) {
    Context app = context.getApplicationContext();
    if (instance == null || instance.context != app) {
      if (instance != null) instance.cleanUp();
      instance = new ToroExo(app);
    }
    return instance;
  }

  Context context() {
    return context;
  }

  /** An idle player of this Config, or a new one. */
  SimpleExoPlayer requestPlayer(Config config) {
    ArrayDeque<SimpleExoPlayer> pool = pools.get(config);
    SimpleExoPlayer player = pool == null ? null : pool.poll();
    return player != null ? player : ExoPlayerFactory.newSimpleInstance(context);
  }

  /** Stops the player and keeps it for reuse, or releases it when the pool is full. */
  void releasePlayer(Config config, SimpleExoPlayer player) {
    player.setPlayWhenReady(false);
    player.stop();
    ArrayDeque<SimpleExoPlayer> pool = pools.get(config);
    if (pool == null) {
      pool = new ArrayDeque<>();
      pools.put(config, pool);
    }
    if (pool.size() < POOL_SIZE) {
      pool.push(player);
    } else {
      player.release();
    }
  }

  /** Releases every idle player. */
  public void cleanUp() {
    List<SimpleExoPlayer> idle = new ArrayList<>();
    for (ArrayDeque<SimpleExoPlayer> pool : pools.values()) idle.addAll(pool);
    pools.clear();
    for (SimpleExoPlayer player : idle) player.release();
  }
}
