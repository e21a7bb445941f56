// Stand-in for Toro 3.7 (not served): only the members this app calls.
package im.ene.toro.exoplayer;

import com.google.android.exoplayer2.upstream.cache.Cache;

/** What the players of ExoPlayerViewHelper are set up with; players are pooled per Config. */
public final class Config {
  final MediaSourceBuilder mediaSourceBuilder;
  final Cache cache;

  private Config(MediaSourceBuilder mediaSourceBuilder, Cache cache) {
    this.mediaSourceBuilder = mediaSourceBuilder;
    this.cache = cache;
  }

  public static final class Builder {
    private MediaSourceBuilder mediaSourceBuilder = MediaSourceBuilder.DEFAULT;
    private Cache cache;

    public Builder setMediaSourceBuilder(MediaSourceBuilder mediaSourceBuilder) {
      this.mediaSourceBuilder = mediaSourceBuilder;
      return this;
    }

    /** Media cache (may be null). */
    public Builder setCache(Cache cache) {
      this.cache = cache;
      return this;
    }

    public Config build() {
      return new Config(mediaSourceBuilder, cache);
    }
  }
}
