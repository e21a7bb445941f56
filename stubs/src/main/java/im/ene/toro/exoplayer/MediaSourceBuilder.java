// Stand-in for Toro 3.7 (not served): only the members this app calls.
package im.ene.toro.exoplayer;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

/** How a Uri becomes the MediaSource a helper plays: once (DEFAULT) or over and over (LOOPING). */
public final class MediaSourceBuilder {
  public static final MediaSourceBuilder DEFAULT = new MediaSourceBuilder(Player.REPEAT_MODE_OFF);
  /**
   * Loops by repeat mode here; Toro wraps the source in LoopingMediaSource.
   */
  public static final MediaSourceBuilder LOOPING = new MediaSourceBuilder(Player.REPEAT_MODE_ALL);

  /** The repeat mode the player gets with sources of this builder. */
  final int repeatMode;

  private MediaSourceBuilder(int repeatMode) {
    this.repeatMode = repeatMode;
  }

  MediaSource buildMediaSource(Context context, Uri uri) {
    DefaultDataSourceFactory dataSourceFactory =
        new DefaultDataSourceFactory(context, Util.getUserAgent(context, "ToroExo"));
    return new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
  }
}
